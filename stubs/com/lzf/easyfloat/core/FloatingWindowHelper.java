/*
 * Part of the EasyFloat stand-in (see EasyFloat): one overlay window, its live WindowManager
 * parameters and its callbacks.
 */
package com.lzf.easyfloat.core;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.lzf.easyfloat.interfaces.OnFloatCallbacks;

public final class FloatingWindowHelper {
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;
    private final View root;
    private final OnFloatCallbacks callbacks;

    public FloatingWindowHelper(Context context, WindowManager.LayoutParams params, View root,
                                OnFloatCallbacks callbacks) {
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.params = params;
        this.root = root;
        this.callbacks = callbacks;
    }

    public WindowManager.LayoutParams getParams() {
        return params;
    }

    public View getRoot() {
        return root;
    }

    public void add() {
        windowManager.addView(root, params);
    }

    public void update() {
        // WindowManager.updateViewLayout throws IllegalArgumentException for a view it does not
        // hold, so updates made before add or after remove are skipped.
        if (root.isAttachedToWindow()) {
            windowManager.updateViewLayout(root, params);
        }
    }

    public void setVisible(boolean visible) {
        root.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (callbacks != null) {
            if (visible) {
                callbacks.show(root);
            } else {
                callbacks.hide(root);
            }
        }
    }

    public void remove() {
        windowManager.removeViewImmediate(root);
        if (callbacks != null) {
            callbacks.dismiss();
        }
    }
}
