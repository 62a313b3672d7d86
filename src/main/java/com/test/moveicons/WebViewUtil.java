/*
 * Rewrites URLs before a WebView loads them: shouldOverrideUrlLoading sends each non-empty URL
 * through processUrl, which unwraps the decoded target from wifi redirect links, then loads that
 * result in the WebView and reports the navigation as handled.
 */
package com.test.moveicons;

import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebViewUtil {
    public static final String ERROR_URL = "data:text/html;charset=utf-8;base64,";
    public static final String BLANK_URL = "about:blank";
    public static final String NET_ERROR_URL = "file:///android_asset/404.html";

    // For wifi redirect links, pull out and decode the target passed in the "url=" parameter.
    public static String processUrl(String url){
        String tempUrl = url;
        try{
            if(tempUrl.contains("wifi") && tempUrl.contains("url=")) {
                // Skipping four characters drops "url=", so "url=abc%20d&x=1" becomes
                // "abc%20d&x=1", trimmed to "abc%20d", then decoded to "abc d".
                tempUrl = tempUrl.substring(tempUrl.indexOf("url=") + 4);
                tempUrl = tempUrl.substring(0, tempUrl.contains("&") ? tempUrl.indexOf("&") : tempUrl.length());
                tempUrl = URLDecoder.decode(tempUrl, "UTF-8");
            }
        }catch(UnsupportedEncodingException e){
        }
        return tempUrl;
    }

    public static boolean shouldOverrideUrlLoading(WebView webView, String url){
        // Returning false hands null or empty URLs back to the WebView unloaded.
        if(url == null || url.length() == 0){
            return false;
        }
        webView.loadUrl(processUrl(url));
        return true;
    }
}
