package com.torsabex.diyonabudget.Controller.Utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class Constants {

    public static String LATEST_VERSION = "2.0";
    public static String versionMessage;

    /**
     * User details on first login
     */
    public static int USER_ID = -1;
    public static boolean ADMIN = false;
    public static boolean ADMIN_FULL_CONTROL = false;
    public static boolean BANNED = false;
    public static String PREVIOUS_ACTIVITY = "feed";
    public static String CURRENT_ACTIVITY = "feed";

    /** Edit this number to change quality of images! */
    public static final Double IMAGE_QUALITY_MULTIPLIER = 0.5;

    /**
     * User details on current profile being looked at
     */
    public static boolean SELF_PROFILE = true;
    public static int PROFILE_OF_USER = -1;

    /**
     * Equals to the Post ID of the last post
     */
    public static int LAST_POST_ID = -1;
    /**
     * For purpose of showing view on submit post activity
     */
    public static boolean showSubmitHelp = true;
    public static int SUBMIT_BACKDROP_ID = 0;
    public static boolean showWatchHint = true;
    public static boolean autoWatch = true;

    /**
     *  When the last set of posts being shown have been reached
     *  disable loading additional posts by made this true
     */
    public static boolean reachedEndOfList = false;

    /**
     * Date of last noot
     */
    public static String LAST_NOOT_DATE = "";

    /**
     *  Current post
     */
    public static int CURRENT_POST = -1;
    public static int CURRENT_POST_POSITION = -1;

    /**
     *
     * Posts for this forum need to be verified before posting
     *
     */
    public static boolean VERIFY_POSTS = false;

    /**
     * Show banner ads?
     */
    public static boolean SHOW_BANNER = true;

    public static final int MAX_REPORTS_BEFORE_DELETION = 3;
    // server requests are only sent when this is "php"
    public static String DEV_MODE = "php";
    public static boolean SERVER_DOWN = false;

    /**
     * Admin details currently logged in
     */
    public static String ADMIN_USERNAME = "";
    public static int ADMIN_USERCODE = 0;
    public static String ADMIN_NEW_USERNAME ="";

    /**
     * Use this method to get a resolution that is easier on the user's data!
     * @param wh
     * @return
     */
    public static int getResolution(int wh){
        return (int) (wh * IMAGE_QUALITY_MULTIPLIER);
    }

    /**
     * Controls the changing of activity names
     * @param act
     */
    public static void setNewActivity(String act){
        if (!CURRENT_ACTIVITY.equals("submit")) {
            PREVIOUS_ACTIVITY = CURRENT_ACTIVITY;
            CURRENT_ACTIVITY = act;
        }
        else {
            // When the current activity is submit, just over write it
            // without saving it as the previous activity.
            CURRENT_ACTIVITY = act;
        }
    }

    /**
     * Validates if current user of the app din fact, either Admin, or is the ID passed
     * @param id
     * @return
     */
    public static boolean hasOPPrivileges(int id){
        return ADMIN || USER_ID == id;
    }

    /**
     * Get submission permission response for mobile user
     */
    public static String getPostSubmitPermission(){
        if (VERIFY_POSTS){
            return "555";
        } else {
            return "0";
        }
    }

    /**
     * Gets boolean value of auto watch setting
     * @return true if auto watching or not false
     */
    public static boolean getAutoWatch(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("autoWatch", true);
    }

    public static void setAutoWatch(Context c, boolean watch){
        autoWatch = watch;
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("autoWatch", watch).apply();
    }

    public static void toggleAutoWatch(Context c){
        setAutoWatch(c, !(getAutoWatch(c)));
    }

}
