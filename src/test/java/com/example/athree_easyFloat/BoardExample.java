package com.example.athree_easyFloat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.example.athree_easyFloatWXModule.R;
import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.core.FloatingWindowManager;
import com.taobao.weex.WXSDKInstance;
import com.test.moveicons.WebEasyFloats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start, outside the plain test run: does the uni-app host's part under Robolectric (an
 * Activity, its WXSDKInstance, the module, the overlay permission granted as the device would),
 * calls the module's JS methods with the options given as -Doptions='{...}' and prints what the
 * board shows.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        easyFloatWXModule module = new easyFloatWXModule();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        ShadowSettings.setCanDrawOverlays(true);

        module.showFloat(JSON.parseObject(System.getProperty("options", "{}")));
        shadowOf(Looper.getMainLooper()).idle();
        View board = EasyFloat.getFloatView(WebEasyFloats.TAG);
        System.out.println("window shown: " + EasyFloat.isShow(WebEasyFloats.TAG));
        if (board == null) {
            return;
        }
        WindowManager.LayoutParams params = FloatingWindowManager.INSTANCE.getHelper(WebEasyFloats.TAG).getParams();
        System.out.println("x=" + params.x + " y=" + params.y + " width=" + params.width + " height=" + params.height);
        WebView webView = board.findViewById(R.id.webview);
        System.out.println("address loaded: " + shadowOf(webView).getLastLoadedUrl());
        // The page finishing is the renderer's part, done here by hand.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        System.out.println("last script pushed: " + shadowOf(webView).getLastLoadedUrl());

        module.hideFloat();
        System.out.println("after hideFloat, window shown: " + EasyFloat.isShow(WebEasyFloats.TAG));
    }
}
