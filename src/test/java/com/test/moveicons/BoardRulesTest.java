/*
 * Checks two pure rules with fixed numbers: FloatBounds.fit clamps the size first and the position
 * second, and AugmentRatings.read takes only the season and platform it is asked for.
 */
package com.test.moveicons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoardRulesTest {
    @Test
    public void fitKeepsTheBoardWhollyOnScreen() {
        assertArrayEquals(new int[]{0, 0, 1080, 700}, FloatBounds.fit(-30, -40, 5000, 5000, 1080, 700, 440, 360));
        // A width of 10 is raised to the 440 minimum, so x can be at most 1080−440=640, and y at
        // most 700−360=340.
        assertArrayEquals(new int[]{640, 340, 440, 360}, FloatBounds.fit(900, 900, 10, 10, 1080, 700, 440, 360));
        // The 300×200 screen is below the 440×360 minimum, so the screen size wins and both
        // offsets can only be 0.
        assertArrayEquals(new int[]{0, 0, 300, 200}, FloatBounds.fit(50, 50, 10, 10, 300, 200, 440, 360));
        // With min 0 above max −100, Math.min gives −100 and Math.max then returns the min.
        assertEquals(0, FloatBounds.clamp(25, 0, -100));
    }

    @Test
    public void ratingsComeOnlyFromTheSeasonAndPlatformAsked() {
        String data = "{\"S9\":{\"android\":{\"a1\":4.5,\"a2\":3}},\"S8\":{\"ios\":{\"b1\":2}}}";
        assertEquals(2, AugmentRatings.read(data, "S9", "android").byKey.size());
        assertTrue(AugmentRatings.read(data, "S8", "android").byKey.isEmpty());
        assertTrue(AugmentRatings.read(data, "S7", "android").byKey.isEmpty());
        // Blank text passes TextUtils.isEmpty, which only counts zero length as empty, yet it must
        // still give no ratings.
        assertTrue(AugmentRatings.read("  ", "S9", "android").byKey.isEmpty());
        assertTrue(AugmentRatings.read("{\"S9\":", "S9", "android").byKey.isEmpty());
        // A number where the ratings object belongs must give no ratings rather than throw.
        assertTrue(AugmentRatings.read("{\"S9\":{\"android\":5}}", "S9", "android").byKey.isEmpty());
    }
}
