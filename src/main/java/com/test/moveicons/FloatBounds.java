package com.test.moveicons;

/**
 * Keeps the board's box within the screen.
 */
public final class FloatBounds {
    private FloatBounds() {
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns {x, y, width, height}: the size kept between the minimum and the screen (the screen
     * wins when it is smaller than the minimum), then the position clamped so the whole board is
     * on screen.
     */
    public static int[] fit(int x, int y, int width, int height, int screenWidth, int screenHeight,
                            int minWidth, int minHeight) {
        int w = clamp(width, Math.min(minWidth, screenWidth), screenWidth);
        int h = clamp(height, Math.min(minHeight, screenHeight), screenHeight);
        return new int[]{clamp(x, 0, screenWidth - w), clamp(y, 0, screenHeight - h), w, h};
    }
}
