/*
 * Callback interface that hands one result value of type T to its receiver.
 */
package com.lzf.easyfloat.dialog;

public interface OnCallBack<T> {

    public void onComplete(T t);
}
