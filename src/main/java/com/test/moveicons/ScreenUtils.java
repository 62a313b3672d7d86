package com.test.moveicons;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

/**
 * Screen sizes and the context the overlay window is made from.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * From Android 11 on, an overlay window is made from a window context of its type on the
     * default display, so that its resources follow that display; before, the context serves.
     */
    public static Context overlayContext(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return context;
        }
        Display display = context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        return context.createDisplayContext(display)
                .createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
    }

    /** {width, height} in px of the whole screen the view is on (the default one before it is attached). */
    public static int[] getOverlaySize(View view) {
        Display display = view.getDisplay();
        if (display == null) {
            display = ((WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        }
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static int dipToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }
}
