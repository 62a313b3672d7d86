package com.example.athree_easyFloat;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;
import com.test.moveicons.Constants;
import com.test.moveicons.FloatSession;
import com.test.moveicons.WebEasyFloats;

/**
 * The module the app's page calls: it opens the guide board with the page's options and hides
 * it again.
 */
public class easyFloatWXModule extends WXModule {
    /** The page's activity, set when the board is opened. */
    public static Activity Mainactivity;

    /** Copies the options (keys named as the Constants fields) and shows the board. */
    @JSMethod(uiThread = true)
    public void showFloat(JSONObject options) {
        Mainactivity = (Activity) mWXSDKInstance.getContext();
        Constants.url = options.getString("url");
        Constants.inputMode = options.getString("inputMode");
        Constants.augmentData = options.getString("augmentData");
        Constants.season = options.getString("season");
        Constants.gamePlatform = options.getString("gamePlatform");
        Constants.dataObj = options.getString("dataObj");
        Constants.teams = options.getString("teams");
        Constants.teamMapWithFunc = options.getString("teamMapWithFunc");
        Constants.collectTeamStr = options.getString("collectTeamStr");
        Constants.myTeamStr = options.getString("myTeamStr");
        FloatSession.setEnabled(Mainactivity, true);
        WebEasyFloats.EasyFloatweb(Mainactivity, true);
    }

    /** Hides the board, keeping its window and geometry for the next showFloat. */
    @JSMethod(uiThread = true)
    public void hideFloat() {
        FloatSession.setEnabled(mWXSDKInstance.getContext(), false);
        WebEasyFloats.EasyFloatweb(mWXSDKInstance.getContext(), false);
    }
}
