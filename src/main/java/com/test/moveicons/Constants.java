package com.test.moveicons;

/**
 * Options the app's page hands to the module, kept under the names of their keys.
 */
public final class Constants {
    /** The guide page's address. */
    public static String url;
    /** "2" lets the board take text input. */
    public static String inputMode;
    /** Augment ratings: {"season": {"platform": {"key": rating}}}. */
    public static String augmentData;
    public static String season;
    public static String gamePlatform;
    public static String dataObj;
    public static String teams;
    public static String teamMapWithFunc;
    public static String collectTeamStr;
    public static String myTeamStr;

    private Constants() {
    }

    public static String getUrl() {
        return url;
    }
}
