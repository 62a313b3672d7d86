/*
 * Stand-in for the EasyFloat floating-window library, which is not served by any registry: a
 * small working replacement with only the members the board calls. It shows the layout in an
 * overlay window through Android's WindowManager, keeps one window per tag and reports
 * createdResult, show, hide and dismiss to the registered callbacks. It has no animations and
 * never drags the window itself.
 */
package com.lzf.easyfloat;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.lzf.easyfloat.core.FloatingWindowHelper;
import com.lzf.easyfloat.core.FloatingWindowManager;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.interfaces.OnInvokeView;
import com.lzf.easyfloat.permission.PermissionUtils;

public final class EasyFloat {
    private EasyFloat() {
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static View getFloatView(String tag) {
        FloatingWindowHelper helper = FloatingWindowManager.INSTANCE.getHelper(tag);
        return helper == null ? null : helper.getRoot();
    }

    public static boolean isShow(String tag) {
        FloatingWindowHelper helper = FloatingWindowManager.INSTANCE.getHelper(tag);
        return helper != null && helper.getRoot().getVisibility() == View.VISIBLE;
    }

    public static void show(String tag) {
        FloatingWindowHelper helper = FloatingWindowManager.INSTANCE.getHelper(tag);
        if (helper != null) {
            helper.setVisible(true);
        }
    }

    public static void hide(String tag) {
        FloatingWindowHelper helper = FloatingWindowManager.INSTANCE.getHelper(tag);
        if (helper != null) {
            helper.setVisible(false);
        }
    }

    /** Removes the window at once; force only matters to exit animations, which this has none of. */
    public static void dismiss(String tag, boolean force) {
        FloatingWindowHelper helper = FloatingWindowManager.INSTANCE.remove(tag);
        if (helper != null) {
            helper.remove();
        }
    }

    /** This stand-in never drags a window, so there is nothing to switch. */
    public static void dragEnable(boolean dragEnable, String tag) {
    }

    public static void updateFloat(String tag, int x, int y) {
        FloatingWindowHelper helper = FloatingWindowManager.INSTANCE.getHelper(tag);
        if (helper != null) {
            helper.getParams().x = x;
            helper.getParams().y = y;
            helper.update();
        }
    }

    public static void updateFloat(String tag, int x, int y, int width, int height) {
        FloatingWindowHelper helper = FloatingWindowManager.INSTANCE.getHelper(tag);
        if (helper != null) {
            helper.getParams().width = width;
            helper.getParams().height = height;
            updateFloat(tag, x, y);
        }
    }

    public static final class Builder {
        private final Context context;
        private String tag;
        private boolean immersionStatusBar;
        private boolean hasEditText;
        private int gravity = Gravity.TOP | Gravity.START;
        private int offsetX;
        private int offsetY;
        private int layoutId;
        private OnInvokeView invokeView;
        private OnFloatCallbacks callbacks;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /** Every window here is an application overlay, shown over other apps at all times. */
        public Builder setShowPattern(ShowPattern showPattern) {
            return this;
        }

        public Builder setImmersionStatusBar(boolean immersionStatusBar) {
            this.immersionStatusBar = immersionStatusBar;
            return this;
        }

        public Builder hasEditText(boolean hasEditText) {
            this.hasEditText = hasEditText;
            return this;
        }

        /** Windows appear and go without animation. */
        public Builder setAnimator(Object animator) {
            return this;
        }

        /** The window is anchored by its gravity, so a size change keeps that corner in place. */
        public Builder setLayoutChangedGravity(int layoutChangedGravity) {
            return this;
        }

        /** This stand-in never drags a window. */
        public Builder setDragEnable(boolean dragEnable) {
            return this;
        }

        public Builder setGravity(int gravity, int offsetX, int offsetY) {
            this.gravity = gravity;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            return this;
        }

        public Builder setLayout(int layoutId, OnInvokeView invokeView) {
            this.layoutId = layoutId;
            this.invokeView = invokeView;
            return this;
        }

        public Builder registerCallbacks(OnFloatCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public void show() {
            if (!PermissionUtils.checkPermission(context)) {
                if (callbacks != null) {
                    callbacks.createdResult(false, "No permission to draw over other apps", null);
                }
                return;
            }
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            int flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | (hasEditText ? 0 : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                    | (immersionStatusBar ? WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS : 0);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type, flags,
                    PixelFormat.TRANSLUCENT);
            params.gravity = gravity;
            params.x = offsetX;
            params.y = offsetY;
            View root = LayoutInflater.from(context).inflate(layoutId, null);
            if (invokeView != null) {
                invokeView.invoke(root);
            }
            FloatingWindowHelper helper = new FloatingWindowHelper(context, params, root, callbacks);
            FloatingWindowManager.INSTANCE.put(tag, helper);
            helper.add();
            if (callbacks != null) {
                callbacks.createdResult(true, null, root);
            }
        }
    }
}
