/*
 * Sets up a WebView that shows the page from Constants.getUrl() inside a square floating layout,
 * and feeds stored Constants data into the page through JavaScript calls once it loads. initIntent
 * is the entry point: it configures settings, installs the WebViewClient and starts the load,
 * registers a broadcast receiver, and sizes the layout. Static state (the current WebView, the
 * receiver and a main-looper handler) is shared by every callback, so release should be called
 * with the same WebView to drop the receiver, the timers and the reference.
 */
package com.test.moveicons;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.example.athree_easyFloat.easyFloatWXModule;

import java.util.List;

public class WebViewUtils {
    /**
     * Last URL read by initIntent, overwritten on each call.
     */
    private static String url;
    /**
     * Target of the broadcast receiver's image reload; only release clears it.
     */
    private static WebView currentWebView;
    /**
     * Non-null while a receiver is registered, which stops a second registration.
     */
    private static BroadcastReceiver networkReceiver;
    /**
     * Bound to the main looper, so the recovery runnables touch the WebView on the UI thread;
     * startNetworkRecoveryTimer and release both clear everything queued on it.
     */
    private static final Handler recoveryHandler = new Handler(Looper.getMainLooper());

    /**
     * The WebView must be configured before initUrlWebView loads, so the JavaScript interface and
     * settings apply to the first page.
     */
    public static void initIntent(WebView webView, LinearLayout linearLayout) {
        url = Constants.getUrl();
        currentWebView = webView;
        initWebView(webView);
        // With an empty or null URL, no WebViewClient is set and nothing loads, so the
        // onPageFinished data injection never runs.
        if (!TextUtils.isEmpty(url)) initUrlWebView(url, webView);
        
        // 注册网络状态监听器
        registerNetworkReceiver(webView.getContext());

        // 以屏幕较短边的85%再减50作为正方形布局的边长
        FrameLayout.LayoutParams oldParams = new FrameLayout.LayoutParams(linearLayout.getLayoutParams());
        // Example: a 1080x2340 portrait screen gives 918 and 1989, so the else branch sets the
        // side to 918-50 = 868; in landscape, 2340x1080 takes the first branch and gives the same
        // 868.
        int screenW = (int) (ScreenUtils.getScreenWidth(easyFloatWXModule.Mainactivity) * 0.85f);
        int screenH = (int) (ScreenUtils.getScreenHeight(easyFloatWXModule.Mainactivity) * 0.85f);
        if (screenW > screenH) {
            oldParams.width = screenH - 50;
            oldParams.height = screenH - 50;
        } else {
            oldParams.width = screenW - 50;
            oldParams.height = screenW - 50;
        }
        // Applying new params triggers a relayout; postInvalidate only requests a redraw and is
        // safe from any thread.
        linearLayout.setLayoutParams(oldParams);
        linearLayout.postInvalidate();
    }

    private static void initWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        // Pages reach goRank as window.APPJS.goRank().
        webView.addJavascriptInterface(new JSInterface(), "APPJS");


        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Lets an https page load http subresources such as images.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        
        // 图片加载相关设置
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        
        // 启用数据库，禁用地理位置
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(false);
        
        // 安全相关设置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(false);
        }
        
        // 处理游戏模式环境（针对小米设备）
        if (isMiuiDevice() || isInGameMode()) {
            webSettings.setLoadsImagesAutomatically(true);
            
            // 在默认UA后追加自定义标识
            webSettings.setUserAgentString(webSettings.getUserAgentString() + " GameFloatView/1.0");
            
            // 使用硬件加速层
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        
        // 缓存设置
        webView.getSettings().setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
    }

    /**
     * Installs the client before loadUrl so that the first page's callbacks reach it.
     */
    private static void initUrlWebView(String url, WebView webView) {
        webView.setWebViewClient(new WebViewClient() {
            // Returning true cancels every link navigation, and nothing else opens the target.
            // Direct loadUrl calls such as the one below do not pass through this method.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 拦截所有链接跳转，不在WebView内加载
                return true;
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                // 确保页面加载完成后图片能正常显示
                if (webView != null && !webView.getSettings().getLoadsImagesAutomatically()) {
                    webView.getSettings().setLoadsImagesAutomatically(true);
                }
                
                // 游戏模式下特殊处理
                if (isInGameMode() || isMiuiDevice()) {
                    // 延迟重新加载所有图片
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing src and then setting it back makes each image request its
                            // source again one second after load.
                            webView.loadUrl("javascript:(function(){" +
                                "var imgs = document.getElementsByTagName('img');" +
                                "for(var i = 0; i < imgs.length; i++){" +
                                "var img = imgs[i];" +
                                "var src = img.src;" +
                                "img.src = '';" +
                                "img.src = src;" +
                                "}" +
                                "})()");
                        }
                    }, 1000);
                    
                    // 设置定时器监控网络状态并自动恢复
                    startNetworkRecoveryTimer(webView);
                }
                
                // The injections run in this order on every page finish. Each one calls a function
                // the page must define, and parseObject/parseArray output is concatenated as JSON
                // text. Input that is not valid JSON makes the parse throw, which stops the
                // injections after it.
                if (Constants.dataObj != null) {
                    Log.e("----> dataObj ", "" + Constants.dataObj);
                    webView.loadUrl("javascript:dataUpdate(" + JSON.parseObject(Constants.dataObj) + ")");
                }
                if (Constants.teams != null) {
                    Log.e("----> teams ", "" + Constants.teams);
                    webView.loadUrl("javascript:initTeamsFromPlugin(" + JSON.parseArray(Constants.teams) + ")");
                }
                if (Constants.teamMapWithFunc != null) {
                    Log.e("----> teamMapWithFunc ", "" + Constants.teamMapWithFunc);
                    // This value is run as raw script without parsing.
                    webView.loadUrl("javascript:" + Constants.teamMapWithFunc);
                }
                if (Constants.collectTeamStr != null) {
                    Log.e("----> collectTeamStr ", "" + Constants.collectTeamStr);
                    webView.loadUrl("javascript:initCollect(" + JSON.parseArray(Constants.collectTeamStr) + ")");
                }
                if (Constants.myTeamStr != null) {
                    Log.e("----> myTeamStr ", "" + Constants.myTeamStr);
                    webView.loadUrl("javascript:addMyTeam(" + JSON.parseArray(Constants.myTeamStr) + ")");
                }
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // 处理网络错误
                Log.e("WebView", "Error loading: " + failingUrl + " - " + description);
                
                // 游戏模式下特殊处理
                if (isInGameMode() && failingUrl.contains("http")) {
                    Log.w("WebView", "Network error in game mode, attempting recovery");
                    // 延迟重试加载
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isNetworkAvailable()) {
                                view.reload();
                            }
                        }
                    }, 3000); // 3秒后重试
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true tells the WebView that the app has handled the crashed renderer,
                // so the app process is not killed with it.
                WebEasyFloats.recoverRenderer(view);
                return true;
            }
        });
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        Log.e("---->", url);
        webView.loadUrl(url);
    }
    
    /**
     * 检测是否为小米设备
     */
    private static boolean isMiuiDevice() {
        // The system property is only read when neither manufacturer name matches.
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER) ||
               "Redmi".equalsIgnoreCase(Build.MANUFACTURER) ||
               !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }
    
    /**
     * 获取系统属性
     */
    private static String getSystemProperty(String key) {
        try {
            Class<?> sysPropClass = Class.forName("android.os.SystemProperties");
            // Uses reflection on the hidden SystemProperties.get; any failure, including the class
            // not being found, gives null, which isMiuiDevice treats as absent.
            return (String) sysPropClass.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * 检测是否在游戏模式下
     */
    private static boolean isInGameMode() {
        try {
            ActivityManager activityManager = (ActivityManager) easyFloatWXModule.Mainactivity.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            
            // If getRunningAppProcesses returns null, the loop throws, and the catch returns
            // false. Any process name containing "game" matches, so the earlier names only add
            // cases that lack that word.
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                String processName = process.processName.toLowerCase();
                if (processName.contains("com.tencent.tmgp.sgame") ||
                    processName.contains("com.tencent.tmgp") ||
                    processName.contains("com.tencent.ig") ||
                    processName.contains("com.pubg") ||
                    processName.contains("game")) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("WebViewUtils", "Error detecting game mode", e);
        }
        return false;
    }
    
    /**
     * 启动网络恢复监控定时器（只保留一个，先取消之前的）
     */
    private static void startNetworkRecoveryTimer(WebView webView) {
        // Drops any pending cycle so only one polling loop exists per process, even across several
        // WebViews.
        recoveryHandler.removeCallbacksAndMessages(null);
        recoveryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Schedule: first check at 10 s, then every 30 s while connected, or every 5 s
                // while offline. The loop reschedules itself until release or a new start clears
                // the handler.
                if (webView != null && isNetworkAvailable()) {
                    // 网络可用，重新加载未成功显示的图片
                    webView.loadUrl("javascript:(function(){" +
                        "var imgs = document.getElementsByTagName('img');" +
                        "for(var i = 0; i < imgs.length; i++){" +
                        "var img = imgs[i];" +
                        "if(!img.complete || img.naturalWidth === 0){" +
                        "var src = img.src;" +
                        "img.src = '';" +
                        "img.src = src;" +
                        "}" +
                        "}" +
                        "})()");
                    recoveryHandler.postDelayed(this, 30000); // 30秒检查一次
                } else {
                    recoveryHandler.postDelayed(this, 5000); // 5秒后再次检查
                }
            }
        }, 10000); // 10秒后开始检查
    }
    
    /**
     * 检查网络是否可用
     */
    private static boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) easyFloatWXModule.Mainactivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // A missing active network and any exception both report offline.
            return netInfo != null && netInfo.isConnected();
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 注册网络状态监听器
     */
    private static void registerNetworkReceiver(Context context) {
        // The receiver is created once, with the context of the first WebView, and later calls are
        // ignored until it is unregistered.
        if (networkReceiver == null) {
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Log.d("WebViewUtils", "Network state changed: " + action);
                    
                    // Only this custom action is in the filter, so the receiver does nothing on
                    // real connectivity broadcasts unless something sends this action.
                    if ("com.test.moveicons.NETWORK_RECOVERED".equals(action)) {
                        Log.d("WebViewUtils", "Network recovered, refreshing WebView");
                        // 网络恢复时刷新WebView
                        if (currentWebView != null) {
                            // Posting to the view runs the script on the UI thread, since
                            // onReceive may be called when the view is not ready.
                            currentWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 强制重新加载所有图片
                                    currentWebView.loadUrl("javascript:(function(){" +
                                        "var imgs = document.getElementsByTagName('img');" +
                                        "for(var i = 0; i < imgs.length; i++){" +
                                        "var img = imgs[i];" +
                                        "var src = img.src;" +
                                        "img.src = '';" +
                                        "img.src = src + '?t=' + new Date().getTime();" +
                                        "}" +
                                        "})()");
                                }
                            });
                        }
                    }
                }
            };
            
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.test.moveicons.NETWORK_RECOVERED");
            context.registerReceiver(networkReceiver, filter);
            Log.d("WebViewUtils", "Network receiver registered");
        }
    }
    
    /**
     * 注销网络状态监听器
     */
    public static void unregisterNetworkReceiver(Context context) {
        if (networkReceiver != null) {
            try {
                // If the context differs from the one used to register, unregisterReceiver throws;
                // the field then stays set and later registrations are skipped.
                context.unregisterReceiver(networkReceiver);
                networkReceiver = null;
                Log.d("WebViewUtils", "Network receiver unregistered");
            } catch (Exception e) {
                Log.e("WebViewUtils", "Error unregistering network receiver", e);
            }
        }
    }

    /**
     * 释放initIntent为该WebView注册的网络监听器、网络恢复定时器和当前WebView引用
     */
    public static void release(WebView webView) {
        unregisterNetworkReceiver(webView.getContext());
        recoveryHandler.removeCallbacksAndMessages(null);
        // The check keeps a WebView set by a later initIntent from being cleared by releasing an
        // older one.
        if (currentWebView == webView) {
            currentWebView = null;
        }
    }

    public static class JSInterface {
        @JavascriptInterface
        public void goRank() {
        }
    }

}
