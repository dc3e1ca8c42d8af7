/*
 * Holds mutable static strings and one shared list of MoreHolder entries, reachable from any class
 * without an instance.
 */
package app.corner.screenshotcapture.SplashExit.moreapps;

import java.util.ArrayList;

public class Apis {

    public static String Host = "http://moreapps.example/diversity/service/app_link/";
    public static String APIKEY = "123456789";
    public static String GLOB_ID = "218";
    public static String DEVICE_ID = "";
    public static String MORE_APPS = "";
    public static String PRIVACY_POLICY = "";

    /**
     * Static, so every reader shares this one list until something assigns a different one.
     */
    public static ArrayList<MoreHolder> apps_list = new ArrayList<>();

}
