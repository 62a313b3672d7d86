/*
 * Drives the board as the page does, through easyFloatWXModule. Each test then checks the window
 * by its tag, its views by id and the "CoCloud" preferences the board saves into. Every test
 * starts from a fresh Activity with the overlay permission granted. Touch, seek and page callbacks
 * are fired by hand, and the main looper is idled after each so that posted work has run before
 * the asserts. Timed behaviour is checked by moving the looper clock forward with idleFor.
 */
package com.test.moveicons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SeekBar;

import com.alibaba.fastjson.JSON;
import com.example.athree_easyFloat.easyFloatWXModule;
import com.example.athree_easyFloatWXModule.R;
import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.core.FloatingWindowManager;
import com.taobao.weex.WXSDKInstance;
import com.test.moveicons.ocr.CapturePermissionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The board, driven as the app's page drives it: through the module. */
@RunWith(RobolectricTestRunner.class)
public class FloatBoardTest {
    /**
     * ADDRESS gives only a url. RATED adds a season, a platform and augmentData with one
     * S9/android rating, so AugmentRatings.read finds an entry, and the tests expect the capture
     * entry to show.
     */
    private static final String ADDRESS = "{\"url\":\"https://guide.test/board\"}";
    private static final String RATED = "{\"url\":\"https://guide.test/board\",\"season\":\"S9\",\"gamePlatform\":\"android\","
            + "\"augmentData\":\"{\\\"S9\\\":{\\\"android\\\":{\\\"a1\\\":4.5}}}\"}";

    private Activity activity;
    private easyFloatWXModule module;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new easyFloatWXModule();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        // Same file name as PreferenceUtils, so the test sees what the board saved. A key that was
        // never written reads as −1 below.
        preferences = activity.getSharedPreferences("CoCloud", Context.MODE_PRIVATE);
        // Without this, opening makes no window. missingPermissionOrAddressLeavesNoBrokenBoard
        // turns it off on purpose.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // FloatingWindowManager.INSTANCE is one registry for the whole run. Removing the tagged
        // window keeps the next test's showFloat from reusing this board.
        EasyFloat.dismiss(WebEasyFloats.TAG, true);
    }

    /**
     * Returns the tagged window's root view after idling, or null when no window was made.
     */
    private View open(String options) {
        module.showFloat(JSON.parseObject(options));
        idle();
        return EasyFloat.getFloatView(WebEasyFloats.TAG);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Both times are 0. Only the action and the x, y offsets matter to the handles, and idling
     * lets any window update they post take effect before the next assert.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle();
    }

    /**
     * Reads the live LayoutParams of the tagged window, which EasyFloat.updateFloat writes.
     */
    private static int windowX() {
        return FloatingWindowManager.INSTANCE.getHelper(WebEasyFloats.TAG).getParams().x;
    }

    private static int windowY() {
        return FloatingWindowManager.INSTANCE.getHelper(WebEasyFloats.TAG).getParams().y;
    }

    /**
     * The client the board installed on its WebView, taken from the shadow so that its callbacks
     * can be called directly.
     */
    private static WebViewClient client(View board) {
        return shadowOf((WebView) board.findViewById(R.id.webview)).getWebViewClient();
    }

    @Test
    public void opensTheBoardFromTheModule() {
        View board = open(ADDRESS);
        assertTrue(EasyFloat.isShow(WebEasyFloats.TAG));
        assertEquals("https://guide.test/board",
                shadowOf((WebView) board.findViewById(R.id.webview)).getLastLoadedUrl());
        int[] screen = ScreenUtils.getOverlaySize(board);
        // Expected default side: 85% of the shorter screen edge, less 50 px. For example, a
        // 1080-wide portrait screen gives 918−50=868.
        int side = (int) (Math.min(screen[0], screen[1]) * 0.85f) - 50;
        View bg = board.findViewById(R.id.ll_bg);
        assertEquals(side, bg.getLayoutParams().width);
        assertEquals(side, bg.getLayoutParams().height);
        // With nothing saved, the board opens at 40, 80.
        assertEquals(40, windowX());
        assertEquals(80, windowY());
        // With no saved progress, the board's alpha is 0.9.
        assertEquals(0.9f, bg.getAlpha(), 0.001f);
    }

    @Test
    public void hidesAndShowsTheSameWindowAgain() {
        View board = open(ADDRESS);
        // Without ratings, the capture entry stays hidden.
        assertEquals(View.GONE, board.findViewById(R.id.capture_augment).getVisibility());
        // Closing hides the window and, as the asserts show, saves its x and width under the
        // portrait keys.
        board.findViewById(R.id.iv_close).performClick();
        assertFalse(EasyFloat.isShow(WebEasyFloats.TAG));
        assertEquals(40, preferences.getInt("float_portrait_x", -1));
        assertEquals(board.findViewById(R.id.ll_bg).getLayoutParams().width,
                preferences.getInt("float_portrait_width", -1));

        // The second open returns the very same root view, so the window is shown again, not
        // rebuilt. RATED's rating now makes the capture entry visible.
        assertSame(board, open(RATED));
        assertTrue(EasyFloat.isShow(WebEasyFloats.TAG));
        assertEquals(View.VISIBLE, board.findViewById(R.id.capture_augment).getVisibility());

        module.hideFloat();
        assertFalse(EasyFloat.isShow(WebEasyFloats.TAG));
        // hideFloat also clears the session flag, which an automatic rebuild checks first.
        assertFalse(FloatSession.isEnabled(activity));
    }

    @Test
    public void movesByTheHandleWithinTheScreenAndSavesOnRelease() {
        View board = open(ADDRESS);
        View handle = board.findViewById(R.id.move_handle);
        View bg = board.findViewById(R.id.ll_bg);
        int[] screen = ScreenUtils.getOverlaySize(board);
        touch(handle, MotionEvent.ACTION_DOWN, 0, 0);
        // A move of 5000 right and 5000 up overshoots two edges. x stops at screen width minus
        // board width, and y stops at 0.
        touch(handle, MotionEvent.ACTION_MOVE, 5000, -5000);
        assertEquals(screen[0] - bg.getWidth(), windowX());
        assertEquals(0, windowY());
        // Still −1: moving alone saves nothing.
        assertEquals(-1, preferences.getInt("float_portrait_x", -1));
        // The release is what stores the clamped position.
        touch(handle, MotionEvent.ACTION_UP, 5000, -5000);
        assertEquals(screen[0] - bg.getWidth(), preferences.getInt("float_portrait_x", -1));
        assertEquals(0, preferences.getInt("float_portrait_y", -1));
    }

    @Test
    public void resizesByTheCornerWithinLimitsAndSavesOnlyOnRelease() {
        View board = open(ADDRESS);
        View corner = board.findViewById(R.id.resize_handle);
        View bg = board.findViewById(R.id.ll_bg);
        int minWidth = ScreenUtils.dipToPx(activity, 220);
        int minHeight = ScreenUtils.dipToPx(activity, 180);
        // Dragging the corner 600 px left and up would shrink the board below 220×180 dp, so it
        // stops at that minimum in px.
        touch(corner, MotionEvent.ACTION_DOWN, 600, 600);
        touch(corner, MotionEvent.ACTION_MOVE, 0, 0);
        touch(corner, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(minWidth, bg.getLayoutParams().width);
        assertEquals(minHeight, bg.getLayoutParams().height);
        assertEquals(minWidth, preferences.getInt("float_portrait_width", -1));
        assertEquals(minHeight, preferences.getInt("float_portrait_height", -1));

        int[] screen = ScreenUtils.getOverlaySize(board);
        touch(corner, MotionEvent.ACTION_DOWN, 0, 0);
        // Growing by 5000 caps the width at the screen width. A full-width board can only sit at x
        // 0.
        touch(corner, MotionEvent.ACTION_MOVE, 5000, 5000);
        // ACTION_CANCEL ends the gesture without saving, so the stored width stays at the earlier
        // minimum.
        touch(corner, MotionEvent.ACTION_CANCEL, 5000, 5000);
        assertEquals(screen[0], bg.getLayoutParams().width);
        assertEquals(0, windowX());
        assertEquals(minWidth, preferences.getInt("float_portrait_width", -1));
    }

    @Test
    public void opacitySliderKeepsTwentyPercentAndStoresOnLift() {
        View board = open(ADDRESS);
        SeekBar seekBar = board.findViewById(R.id.seekBar);
        View bg = board.findViewById(R.id.ll_bg);
        // Progress 5 is raised to the floor of 20, which gives alpha 0.2. Nothing is stored while
        // the thumb moves.
        seekBar.setProgress(5);
        assertEquals(0.2f, bg.getAlpha(), 0.001f);
        assertEquals(-1, preferences.getInt("progress", -1));
        // Lifting the finger stores the raised value, 20, not the 5 that was set.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(20, preferences.getInt("progress", -1));
    }

    @Test
    public void eachOrientationKeepsItsOwnGeometry() {
        View board = open(ADDRESS);
        View handle = board.findViewById(R.id.move_handle);
        touch(handle, MotionEvent.ACTION_DOWN, 0, 0);
        // A move of 10, 20 from the default 40, 80 gives 50, 100, saved under the portrait keys on
        // release.
        touch(handle, MotionEvent.ACTION_MOVE, 10, 20);
        touch(handle, MotionEvent.ACTION_UP, 10, 20);
        assertEquals(50, windowX());
        assertEquals(100, windowY());

        // The new configuration reaches the board. Idling 300 ms lets its delayed re-layout run,
        // and with no landscape geometry saved it goes back to the defaults.
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(40, windowX());
        assertEquals(80, windowY());

        // Back in portrait, the saved 50, 100 comes back.
        RuntimeEnvironment.setQualifiers("+port");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(50, windowX());
        assertEquals(100, windowY());
    }

    @Test
    public void pushesTheAppDataWhenThePageFinishesAndInterceptsLinks() {
        // Several options are JSON objects and arrays. fastjson's getString turns each into JSON
        // text, which the board hands to page scripts.
        View board = open("{\"url\":\"https://guide.test/board\",\"dataObj\":{\"rank\":3},\"teams\":[1],"
                + "\"teamMapWithFunc\":\"setMap()\",\"collectTeamStr\":[2],\"myTeamStr\":[{\"id\":7}]}");
        WebView webView = board.findViewById(R.id.webview);
        client(board).onPageFinished(webView, "https://guide.test/board");
        // myTeamStr's call is the last script loaded after the page finishes.
        assertEquals("javascript:addMyTeam([{\"id\":7}])", shadowOf(webView).getLastLoadedUrl());

        // For another address the client returns true and loads nothing, so the last URL stays the
        // same.
        assertTrue(client(board).shouldOverrideUrlLoading(webView, "https://elsewhere.test/"));
        assertEquals("javascript:addMyTeam([{\"id\":7}])", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void rebuildsAfterTheRendererIsGoneAtMostOnceAMinute() {
        View board = open(ADDRESS);
        // Once hideFloat has cleared the session flag, a lost renderer only removes the window.
        module.hideFloat();
        client(board).onRenderProcessGone(board.findViewById(R.id.webview), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(EasyFloat.getFloatView(WebEasyFloats.TAG));

        board = open(ADDRESS);
        // While the session is on, the window is removed at once and a new board appears within
        // 500 ms.
        client(board).onRenderProcessGone(board.findViewById(R.id.webview), null);
        assertNull(EasyFloat.getFloatView(WebEasyFloats.TAG));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View rebuilt = EasyFloat.getFloatView(WebEasyFloats.TAG);
        assertNotNull(rebuilt);
        assertNotSame(board, rebuilt);
        assertTrue(EasyFloat.isShow(WebEasyFloats.TAG));

        // A second loss within the minute gets no rebuild, only the toast asserted below.
        client(rebuilt).onRenderProcessGone(rebuilt.findViewById(R.id.webview), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(EasyFloat.getFloatView(WebEasyFloats.TAG));
        assertEquals("攻略页面异常，请点击悬浮图标重新打开", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void captureEntryShowsWithRatingsAndAsksForConsent() {
        View board = open(RATED);
        View capture = board.findViewById(R.id.capture_augment);
        assertEquals(View.VISIBLE, capture.getVisibility());
        // Clicking the entry calls CapturePermissionActivity.request. The test checks that
        // FLAG_ACTIVITY_NEW_TASK is set, which lets the start come from a context that is not an
        // activity.
        capture.performClick();
        Application application = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(CapturePermissionActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Building with the started intent runs onCreate, which asks for consent with
        // startActivityForResult. The shadow then feeds a result back.
        CapturePermissionActivity granted = Robolectric.buildActivity(CapturePermissionActivity.class, started).setup().get();
        Intent consent = shadowOf(granted).getNextStartedActivityForResult().intent;
        Intent grant = new Intent("grant");
        shadowOf(granted).receiveResult(consent, Activity.RESULT_OK, grant);
        // An OK result with data keeps that very intent for the capture.
        assertSame(grant, CapturePermissionActivity.resultData);
        assertTrue(granted.isFinishing());

        CapturePermissionActivity refused = Robolectric.buildActivity(CapturePermissionActivity.class, started).setup().get();
        shadowOf(refused).receiveResult(shadowOf(refused).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // A refusal writes nothing, so the earlier grant stays. It shows a toast and still
        // finishes.
        assertSame(grant, CapturePermissionActivity.resultData);
        assertEquals("未获得截屏权限", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
    }

    @Test
    public void networkRecoveryReloadsImagesUntilTheWindowIsReleased() {
        WebView released = open(ADDRESS).findViewById(R.id.webview);
        // After a dismiss, the released WebView must ignore the recovery broadcast, so its last
        // URL stays the page address.
        EasyFloat.dismiss(WebEasyFloats.TAG, true);
        Application application = RuntimeEnvironment.getApplication();
        application.sendBroadcast(new Intent("com.test.moveicons.NETWORK_RECOVERED"));
        idle();
        assertEquals("https://guide.test/board", shadowOf(released).getLastLoadedUrl());

        View board = open(ADDRESS);
        WebView current = board.findViewById(R.id.webview);
        application.sendBroadcast(new Intent("com.test.moveicons.NETWORK_RECOVERED"));
        idle();
        assertTrue(shadowOf(current).getLastLoadedUrl().startsWith("javascript:"));
        // The live board answers with a script that reloads each image with a ?t= query appended
        // to its src.
        assertTrue(shadowOf(current).getLastLoadedUrl().contains("img.src = src + '?t='"));

        // On a Xiaomi device each page finish restarts the one recovery timer (10 s, then every 30 s).
        ShadowBuild.setManufacturer("Xiaomi");
        client(board).onPageFinished(current, "https://guide.test/board");
        // The finish at 0 s sets a timer for 10 s. The finish at 5 s moves it to 15 s, so at 10 s
        // the check has not run yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        client(board).onPageFinished(current, "https://guide.test/board");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(shadowOf(current).getLastLoadedUrl().contains("naturalWidth"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(current).getLastLoadedUrl().contains("naturalWidth"));
        // After release, later ticks at 45 s and 75 s would fall inside this 60 s idle.
        // about:blank staying last shows the timer was stopped.
        EasyFloat.dismiss(WebEasyFloats.TAG, true);
        current.loadUrl("about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("about:blank", shadowOf(current).getLastLoadedUrl());
    }

    @Test
    public void unwrapsWifiRedirectAddresses() {
        WebView webView = new WebView(activity);
        // The real target sits percent-encoded in the url parameter. processUrl decodes it and
        // drops the wrapper's other parameters, such as ref.
        String wrapped = "http://portal.test/wifi?url=https%3A%2F%2Fguide.test%2Fp%3Fa%3D1&ref=2";
        assertEquals("https://guide.test/p?a=1", WebViewUtil.processUrl(wrapped));
        // This address is kept as it is, even though it carries a url parameter.
        assertEquals("https://guide.test/p?url=x", WebViewUtil.processUrl("https://guide.test/p?url=x"));
        // A wrapped address is taken over and the unwrapped target is loaded instead.
        assertTrue(WebViewUtil.shouldOverrideUrlLoading(webView, wrapped));
        assertEquals("https://guide.test/p?a=1", shadowOf(webView).getLastLoadedUrl());
        // An empty address is not taken over.
        assertFalse(WebViewUtil.shouldOverrideUrlLoading(webView, ""));
    }

    @Test
    public void missingPermissionOrAddressLeavesNoBrokenBoard() {
        ShadowSettings.setCanDrawOverlays(false);
        // Without the permission, no window is made at all.
        assertNull(open(ADDRESS));
        ShadowSettings.setCanDrawOverlays(true);
        View board = open("{}");
        assertNotNull(board);
        // Empty options still make a board, but it loads no address.
        assertNull(shadowOf((WebView) board.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
