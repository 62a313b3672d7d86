/*
 * Manages one floating overlay, registered with EasyFloat under TAG, that hosts a WebView with a
 * close button, an opacity slider, a capture entry, and move and resize handles. EasyFloatweb
 * creates the window once, and later calls show, hide or refit it. Once the window exists, its
 * position and size are restored from preferences for the current orientation, and a display
 * listener refits it when the screen changes. The touch listeners move and resize the window
 * within screen bounds and save its geometry when a gesture ends. recoverRenderer rebuilds the
 * window after a WebView failure, and a shared generation counter lets any later show or hide call
 * cancel a pending rebuild.
 */
package com.test.moveicons;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.example.athree_easyFloatWXModule.R;
import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.core.FloatingWindowHelper;
import com.lzf.easyfloat.core.FloatingWindowManager;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.permission.PermissionUtils;
import com.test.moveicons.ocr.CapturePermissionActivity;

import java.util.Arrays;

public final class WebEasyFloats {
    public static final String TAG = "WebEasyFloat";
    /**
     * The WebView in the current window, assigned when the layout is inflated and destroyed and
     * nulled in the dismiss callback; recoverRenderer compares against it to ignore failures from
     * older windows.
     */
    public static WebView webview;
    /**
     * True while an asynchronous EasyFloat creation is pending, so repeated show calls do not
     * build a second window; reset in both createdResult and dismiss.
     */
    private static boolean creating;
    private static DisplayManager displayManager;
    private static DisplayManager.DisplayListener displayListener;
    /**
     * elapsedRealtime of the last automatic recreation, with 0 meaning none yet; used to limit
     * rebuilds to one per minute.
     */
    private static long lastRendererRecovery;
    /**
     * Each scheduled rebuild captures this value and runs only if it is unchanged, so any
     * increment cancels every rebuild already queued.
     */
    private static int recoveryGeneration;

    /**
     * Unregisters any previous listener first, so at most one display listener is registered at a
     * time.
     */
    private static void watchDisplay(View view) {
        unwatchDisplay();
        displayManager = (DisplayManager) view.getContext().getSystemService(Context.DISPLAY_SERVICE);
        displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
                // Reacts only to changes of the display the overlay is currently on.
                if (view.getDisplay() != null && view.getDisplay().getDisplayId() == displayId) {
                    // The 250 ms delay lets the new screen size settle, and the identity check
                    // skips the refit if this window was dismissed or replaced in the meantime.
                    view.postDelayed(() -> {
                        if (view == EasyFloat.getFloatView(TAG)) {
                            fitToScreen();
                        }
                    }, 250);
                }
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }
        };
        // Callbacks run on the main looper because they touch views.
        displayManager.registerDisplayListener(displayListener, new Handler(Looper.getMainLooper()));
    }

    private static void unwatchDisplay() {
        if (displayManager != null && displayListener != null) {
            displayManager.unregisterDisplayListener(displayListener);
        }
        // The fields are cleared even when nothing was registered, so a later watchDisplay starts
        // from a clean state.
        displayManager = null;
        displayListener = null;
    }

    public static void cancelRecovery() {
        recoveryGeneration++;
    }

    /**
     * Dismisses the overlay of a failed WebView and recreates it after a short back-off. A second
     * failure within a minute only shows a hint instead of recreating. Hiding or reopening the
     * overlay cancels a pending recreation.
     */
    public static void recoverRenderer(WebView failedWebView) {
        // Failures from a WebView that is no longer the current one are ignored, so the same
        // window is not torn down twice.
        if (failedWebView != webview) {
            return;
        }
        Context context = failedWebView.getContext().getApplicationContext();
        // Read before dismissing, because after dismiss the window no longer reports as shown.
        boolean wasShowing = EasyFloat.isShow(TAG);
        // Geometry has to be saved while the window and sizeKey still exist, before dismiss clears
        // them.
        saveGeometry();
        EasyFloat.dismiss(TAG, true);
        // The generation advances even when no rebuild follows, which cancels any rebuild that is
        // still queued.
        int generation = ++recoveryGeneration;
        long now = SystemClock.elapsedRealtime();
        if (!wasShowing || !FloatSession.isEnabled(context)) {
            return;
        }
        // Example: a rebuild at 10_000 ms followed by a failure at 40_000 gives 30_000 < 60_000,
        // so only the hint appears; a failure at 80_000 rebuilds. The timestamp changes only when
        // a rebuild is scheduled.
        if (lastRendererRecovery != 0 && now - lastRendererRecovery < 60_000) {
            Toast.makeText(context, "攻略页面异常，请点击悬浮图标重新打开", Toast.LENGTH_LONG).show();
            return;
        }
        lastRendererRecovery = now;
        // After a 500 ms back-off, the generation, the session flag and the overlay permission are
        // checked again, since any of them may change during the wait.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (generation == recoveryGeneration && FloatSession.isEnabled(context)
                    && PermissionUtils.checkPermission(context)) {
                EasyFloatweb(context, true);
            }
        }, 500);
    }

    /**
     * With isShow false, saves geometry and hides the window while keeping it; with isShow true,
     * reshows an existing window or starts building a new one.
     */
    public static void EasyFloatweb(Context context, boolean isShow) {
        // An explicit show or hide takes precedence over any pending automatic rebuild.
        cancelRecovery();
        if (!isShow) {
            saveGeometry();
            EasyFloat.hide(TAG);
            return;
        }
        View existing = EasyFloat.getFloatView(TAG);
        if (existing != null) {
            // The ratings data may have changed while the window was hidden, and the screen may
            // have rotated, so the capture entry and the geometry are refreshed on reshow.
            refreshCaptureEntry();
            EasyFloat.show(TAG);
            fitToScreen();
            return;
        }
        if (creating) {
            return;
        }
        creating = true;
        // The listeners below capture this application context, and they can outlive the caller's
        // context.
        final Context appContext = context.getApplicationContext();
        // Library dragging is disabled because MoveTouchListener moves the window from its handle;
        // text input focus is enabled only when Constants.inputMode is "2". The 40, 80 start
        // offset matches the position defaults in restoreGeometry.
        EasyFloat.with(ScreenUtils.overlayContext(appContext)).setTag(TAG).setShowPattern(ShowPattern.ALL_TIME)
                .setImmersionStatusBar(true)
                .hasEditText("2".equals(Constants.inputMode))
                .setAnimator(null).setLayoutChangedGravity(Gravity.TOP | Gravity.START).setDragEnable(false)
                .setGravity(Gravity.TOP | Gravity.LEFT, 40, 80).setLayout(R.layout.main_webview, floatView -> {
                    LinearLayout ll_bg = floatView.findViewById(R.id.ll_bg);
                    floatView.findViewById(R.id.iv_close)
                            .setOnClickListener(v -> EasyFloatweb(appContext, false));
                    floatView.findViewById(R.id.move_handle).setOnTouchListener(new MoveTouchListener());
                    View capture = floatView.findViewById(R.id.capture_augment);
                    capture.setVisibility(hasAugmentRatings() ? View.VISIBLE : View.GONE);
                    capture.setOnClickListener(v -> CapturePermissionActivity.request(appContext, true));
                    SeekBar seekBar = floatView.findViewById(R.id.seekBar);
                    // Opacity never drops below 20%: the default 90 gives alpha 0.9, and a stored
                    // 10 is raised to 20, giving 0.2.
                    int progress = Math.max(20, PreferenceUtils.getInt(appContext, "progress", 90));
                    seekBar.setProgress(progress);
                    ll_bg.setAlpha(progress / 100f);
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // The slider itself can go below 20, but the applied alpha is floored
                            // to match the stored value.
                            ll_bg.setAlpha(Math.max(20, progress) / 100f);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            EasyFloat.dragEnable(false, TAG);
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // The value is persisted only when the finger lifts, not on every
                            // progress step.
                            PreferenceUtils.putInt(appContext, "progress", Math.max(20, seekBar.getProgress()));
                        }
                    });
                    webview = floatView.findViewById(R.id.webview);
                    WebViewUtils.initIntent(webview, ll_bg);
                    floatView.findViewById(R.id.resize_handle).setOnTouchListener(new ResizeTouchListener(ll_bg));
                })
                .registerCallbacks(new OnFloatCallbacks() {
                    @Override
                    public void createdResult(boolean isCreated, String msg, View view) {
                        // The flag is cleared on failure as well as success, so a later show can
                        // try again.
                        creating = false;
                        if (isCreated) {
                            watchDisplay(view);
                            // Posted so the restore runs after the view is attached, because
                            // resize does nothing until then.
                            view.post(() -> restoreGeometry(view));
                        } else {
                            Log.e(TAG, "Window creation failed: " + msg);
                        }
                    }

                    @Override
                    public void show(View view) {
                    }

                    @Override
                    public void hide(View view) {
                    }

                    @Override
                    public void dismiss() {
                        unwatchDisplay();
                        creating = false;
                        // With sizeKey null, saveGeometry does nothing until restoreGeometry sets
                        // a key for the next window.
                        sizeKey = null;
                        if (webview != null) {
                            WebViewUtils.release(webview);
                            // The WebView is detached from its parent before destroy is called.
                            if (webview.getParent() instanceof ViewGroup) {
                                ((ViewGroup) webview.getParent()).removeView(webview);
                            }
                            webview.destroy();
                            webview = null;
                        }
                    }

                    @Override
                    public void touchEvent(View view, MotionEvent event) {
                    }

                    @Override
                    public void drag(View view, MotionEvent event) {
                    }

                    @Override
                    public void dragEnd(View view) {
                    }
                }).show();
    }

    /**
     * True when the ratings read for the current season and platform contain at least one entry;
     * this controls whether the capture button is visible.
     */
    public static boolean hasAugmentRatings() {
        return !AugmentRatings.read(Constants.augmentData, Constants.season, Constants.gamePlatform).byKey.isEmpty();
    }

    public static void refreshCaptureEntry() {
        View view = EasyFloat.getFloatView(TAG);
        if (view != null) {
            view.findViewById(R.id.capture_augment).setVisibility(hasAugmentRatings() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Orientation prefix of the geometry currently applied. It is null before the first restore
     * and after dismiss, and saveGeometry writes only under this key.
     */
    private static String sizeKey;

    /**
     * Key a board size by orientation, not pixel size.
     */
    private static String orientationKey(View v) {
        // A square overlay counts as portrait, because only a strictly wider overlay counts as
        // landscape.
        int[] size = ScreenUtils.getOverlaySize(v);
        return (size[0] > size[1] ? "float_landscape_" : "float_portrait_");
    }

    private static void restoreGeometry(View view) {
        // Skips a restore posted for a window that has since been dismissed or replaced.
        if (view != EasyFloat.getFloatView(TAG)) {
            return;
        }
        Context context = view.getContext();
        sizeKey = orientationKey(view);
        int[] size = ScreenUtils.getOverlaySize(view);
        // Default is a square 85% of the shorter side minus 50 px; for example, 1080x2340 gives
        // 1080*0.85 = 918, minus 50 = 868 px.
        int defaultSizePx = (int) (Math.min(size[0], size[1]) * 0.85f) - 50;
        FloatingWindowHelper helper = FloatingWindowManager.INSTANCE.getHelper(TAG);
        if (helper != null) {
            // x and y are written straight into the window params; resize then reads them back,
            // fits them together with the size, and pushes the result to the window.
            helper.getParams().x = PreferenceUtils.getInt(context, sizeKey + "x", 40);
            helper.getParams().y = PreferenceUtils.getInt(context, sizeKey + "y", 80);
            resize(PreferenceUtils.getInt(context, sizeKey + "width", defaultSizePx),
                    PreferenceUtils.getInt(context, sizeKey + "height", defaultSizePx));
        }
    }

    private static void saveGeometry() {
        View view = EasyFloat.getFloatView(TAG);
        FloatingWindowHelper helper = FloatingWindowManager.INSTANCE.getHelper(TAG);
        // Nothing is saved when the screen orientation no longer matches sizeKey, so geometry from
        // one orientation is never stored under the other orientation's key.
        if (view == null || helper == null || sizeKey == null || !sizeKey.equals(orientationKey(view))) {
            return;
        }
        Context context = view.getContext();
        View ll_bg = view.findViewById(R.id.ll_bg);
        Log.i(TAG, "save " + sizeKey + " x=" + helper.getParams().x + " y=" + helper.getParams().y);
        // Width and height come from ll_bg's layout params, the same values resize sets and
        // restoreGeometry reads back.
        context.getSharedPreferences("CoCloud", Context.MODE_PRIVATE).edit()
                .putInt(sizeKey + "x", helper.getParams().x).putInt(sizeKey + "y", helper.getParams().y)
                .putInt(sizeKey + "width", ll_bg.getLayoutParams().width)
                .putInt(sizeKey + "height", ll_bg.getLayoutParams().height).apply();
    }

    /**
     * Size the board to the current screen's orientation (called on display change). Each
     * orientation remembers its own geometry.
     */
    public static void fitToScreen() {
        View view = EasyFloat.getFloatView(TAG);
        if (view == null) {
            return;
        }
        Log.i(TAG, "fit " + orientationKey(view) + " display=" + Arrays.toString(ScreenUtils.getOverlaySize(view)));
        // Without an orientation change, the current geometry is kept and refitted to the screen.
        if (!orientationKey(view).equals(sizeKey)) {
            // Crossed portrait<->landscape: switch to the geometry remembered for the new orientation.
            restoreGeometry(view);
            return;
        }
        View ll_bg = view.findViewById(R.id.ll_bg);
        // Reapplying the current size makes FloatBounds.fit check position and size against the
        // new screen dimensions.
        resize(ll_bg.getLayoutParams().width, ll_bg.getLayoutParams().height);
    }

    /**
     * FloatBounds.fit receives the requested box, the overlay size, and 220 dp by 180 dp in
     * pixels, and returns x, y, width and height in bounds[0] to bounds[3].
     */
    private static void resize(int width, int height) {
        FloatingWindowHelper helper = FloatingWindowManager.INSTANCE.getHelper(TAG);
        View decor = EasyFloat.getFloatView(TAG);
        // Returns early until the window is attached, which is why restoreGeometry is posted after
        // creation.
        if (helper == null || decor == null || !decor.isAttachedToWindow()) {
            return;
        }
        Context context = decor.getContext();
        int[] size = ScreenUtils.getOverlaySize(decor);
        int[] bounds = FloatBounds.fit(helper.getParams().x, helper.getParams().y, width, height, size[0], size[1],
                ScreenUtils.dipToPx(context, 220), ScreenUtils.dipToPx(context, 180));
        View ll_bg = decor.findViewById(R.id.ll_bg);
        ViewGroup.LayoutParams params = ll_bg.getLayoutParams();
        // ll_bg's layout params are reassigned only when the size actually changes, which avoids
        // an extra layout pass on each move event.
        if (params.width != bounds[2] || params.height != bounds[3]) {
            params.width = bounds[2];
            params.height = bounds[3];
            ll_bg.setLayoutParams(params);
        }
        EasyFloat.updateFloat(TAG, bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    /**
     * Resizes the board by adding the finger's travel since touch-down to the board's size at
     * touch-down.
     */
    private static final class ResizeTouchListener implements View.OnTouchListener {
        private final View content;

        private float startX;
        private float startY;
        private int startWidth;
        private int startHeight;
        private String startOrientation;
        private boolean resizing;

        ResizeTouchListener(View content) {
            this.content = content;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getRawX();
                    startY = event.getRawY();
                    // The measured size at touch-down is the base for every later move in the
                    // gesture.
                    startWidth = content.getWidth();
                    startHeight = content.getHeight();
                    startOrientation = orientationKey(view);
                    resizing = true;
                    EasyFloat.dragEnable(false, TAG);
                    // Stops parent views from claiming the gesture as a scroll while the handle is
                    // held.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Moves are ignored once the orientation flips mid-gesture. Example: a start
                    // size of 600x500 with the finger moved +120 and -40 gives resize(720, 460).
                    if (resizing && startOrientation.equals(orientationKey(view))) {
                        resize(startWidth + Math.round(event.getRawX() - startX),
                                startHeight + Math.round(event.getRawY() - startY));
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (resizing && startOrientation.equals(orientationKey(view))) {
                        // The geometry is saved only when the gesture ends in the orientation it
                        // started in; performClick keeps the handle reachable by accessibility
                        // clicks.
                        saveGeometry();
                        view.performClick();
                    }
                    resizing = false;
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled resize keeps the size already applied but does not save it.
                    resizing = false;
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                default:
                    return true;
            }
        }
    }

    /**
     * Drags the window from its move handle, keeping the board fully on screen.
     */
    private static final class MoveTouchListener implements View.OnTouchListener {
        private float downX;
        private float downY;
        private int windowX;
        private int windowY;
        private String orientation;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            FloatingWindowHelper helper = FloatingWindowManager.INSTANCE.getHelper(TAG);
            View decor = EasyFloat.getFloatView(TAG);
            // Touches are still consumed when no window exists, so the handle never passes them
            // on.
            if (helper == null || decor == null) {
                return true;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    windowX = helper.getParams().x;
                    windowY = helper.getParams().y;
                    orientation = orientationKey(decor);
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Example: with a screen width of 1080 and a board width of 700, x is clamped
                    // to 0..380; a window at 300 dragged +150 gives 450, which becomes 380.
                    if (orientationKey(decor).equals(orientation)) {
                        int[] size = ScreenUtils.getOverlaySize(decor);
                        View ll_bg = decor.findViewById(R.id.ll_bg);
                        EasyFloat.updateFloat(TAG,
                                FloatBounds.clamp(windowX + Math.round(event.getRawX() - downX), 0,
                                        size[0] - ll_bg.getWidth()),
                                FloatBounds.clamp(windowY + Math.round(event.getRawY() - downY), 0,
                                        size[1] - ll_bg.getHeight()));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Unlike resizing, a move also saves on cancel; saveGeometry itself skips the
                    // save if the orientation has changed.
                    saveGeometry();
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        view.performClick();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
