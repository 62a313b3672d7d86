/*
 * Stand-in for the uni-app (Weex) runtime's page instance, which is not served by any registry:
 * it only carries the Context of the page that created the module.
 */
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
