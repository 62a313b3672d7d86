/*
 * Stand-in for the uni-app (Weex) runtime's module base class: the host sets mWXSDKInstance
 * before it calls the module's JS methods.
 */
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
