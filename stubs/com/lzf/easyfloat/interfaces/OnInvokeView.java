/*
 * Part of the EasyFloat stand-in (see EasyFloat): receives the inflated window view to bind it.
 */
package com.lzf.easyfloat.interfaces;

import android.view.View;

public interface OnInvokeView {
    void invoke(View view);
}
