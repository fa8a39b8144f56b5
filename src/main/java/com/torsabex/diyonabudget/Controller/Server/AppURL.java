/*
 * Holds the server endpoint addresses as public instance strings. Each joins a common base, the
 * DEV_MODE folder and a script path, often inside a v1 to v4 subfolder. Every initializer reads
 * DEV_MODE once while the object is constructed, so assigning DEV_MODE later changes no other
 * field. The fields are not final, so a caller can overwrite one on its own instance without
 * touching other instances. AppStatsLoader_Task creates a new instance on each run.
 */
package com.torsabex.diyonabudget.Controller.Server;

public class AppURL {

    /**
     * Keep this declared above every field that uses it, because Java rejects a simple-name
     * forward reference in an instance initializer. Changing "php" moves every address below, so
     * "x" would give ".../app/x/v1/_app_stats.php".
     */
    public String DEV_MODE = "php";

    /**
     * The version folder is written into each literal, so moving one endpoint to another version
     * means editing only that string.
     */
    public String DELETE_SCRAP = "https://app-server.example/app/"+DEV_MODE+"/v3/delScrap.php";
    public String OVERWRITE_SCRAP = "https://app-server.example/app/"+DEV_MODE+"/v3/modifyScrap.php";

    public String markQuestion_url = "https://app-server.example/app/"+DEV_MODE+"/markQuestion.php";
    public String submitPoll_url = "https://app-server.example/app/"+DEV_MODE+"/submitPoll.php";
    public String getPoll_url = "https://app-server.example/app/"+DEV_MODE+"/getPoll.php";
    public String postVote_url = "https://app-server.example/app/"+DEV_MODE+"/postVote.php";


    public String getImages_url = "https://app-server.example/app/"+DEV_MODE+"/getImages.php";
    public String search_url = "https://app-server.example/app/"+DEV_MODE+"/search.php";
    public String checkUser_url = "https://app-server.example/app/"+DEV_MODE+"/userExists.php";
    public String deleteImage_url = "https://app-server.example/app/"+DEV_MODE+"/deleteImages.php";

    /**
     * Unlike the entries just above, these four report addresses point into v2.
     */
    public String reportPost_url = "https://app-server.example/app/"+DEV_MODE+"/v2/reportPost.php";
    public String reportPostCheck_url = "https://app-server.example/app/"+DEV_MODE+"/v2/reportPostCheck.php";
    public String reportToApproval_url = "https://app-server.example/app/"+DEV_MODE+"/v2/_post_toApproval.php";
    public String reportUser_url = "https://app-server.example/app/"+DEV_MODE+"/v2/reportUser.php";

    public String registerNotificationToken_url = "https://app-server.example/app/"+DEV_MODE+"/registerToken.php";
    public String pushNotification_url = "https://app-server.example/app/"+DEV_MODE+"/pushNotification.php";
    public String pushNotificationOP_url = "https://app-server.example/app/"+DEV_MODE+"/pushNofiticationOP.php";
    public String pushNotificationReport_url = "https://app-server.example/app/"+DEV_MODE+"/pushNotificationReport.php";

    public String sendNoot_url = "https://app-server.example/app/"+DEV_MODE+"/sendNoot.php";
    public String getNoots_url = "https://app-server.example/app/"+DEV_MODE+"/getNoots.php";



    /**
     * AppStatsLoader_Task reads this after every request type, including the toggles. Its reply
     * must therefore be the three-element array that loadAppStats parses for the banner,
     * verification and version values.
     */
    public String APP_STATS = "https://app-server.example/app/"+DEV_MODE+"/v1/_app_stats.php";
    public String STATISTICS = "https://app-server.example/app/"+DEV_MODE+"/v1/_statistics.php";
    public String NEW_STATISTICS = "https://app-server.example/app/"+DEV_MODE+"/v1/_newstatistics.php";
    /**
     * AppStatsLoader_Task posts here with the single name "bannerShow", and the name
     * "verifyApproval" for VERIFY_TOGGLE below. Neither reply is read; only the APP_STATS fetch
     * that follows matters.
     */
    public String BANNER_TOGGLE = "https://app-server.example/app/"+DEV_MODE+"/v1/_app_statsbanner.php";
    public String VERIFY_TOGGLE = "https://app-server.example/app/"+DEV_MODE+"/v1/_app_statsverify.php";
    /**
     * The folder changes from entry to entry in this block: REGISTER_USER is v2, LOGIN is v1 and
     * FBLOGIN is v3. Check each literal on its own rather than assuming one version for the whole
     * group.
     */
    public String REGISTER_USER = "https://app-server.example/app/"+DEV_MODE+"/v2/_reguser.php";
    public String LOGIN = "https://app-server.example/app/"+DEV_MODE+"/v1/_login.php";
    public String FBLOGIN = "https://app-server.example/app/"+DEV_MODE+"/v3/_checkfb_user.php";
    public String GET_USER_DATA = "https://app-server.example/app/"+DEV_MODE+"/v1/_userdata.php";
    public String SUBMIT_COMMENT = "https://app-server.example/app/"+DEV_MODE+"/v1/_commsub.php";
    public String GET_COMMENT = "https://app-server.example/app/"+DEV_MODE+"/v1/_commget.php";
    public String GET_MORE_COMMENT = "https://app-server.example/app/"+DEV_MODE+"/v1/_commmore.php";
    public String DEL_COMMENT = "https://app-server.example/app/"+DEV_MODE+"/v1/_commdel.php";
    public String GET_POST_ALL = "https://app-server.example/app/"+DEV_MODE+"/v1/_postgetall.php";
    public String GET_POST_MORE = "https://app-server.example/app/"+DEV_MODE+"/v1/_postgetmore.php";
    public String GET_POST_SINGLE_UPDATE = "https://app-server.example/app/"+DEV_MODE+"/v1/_postsingle_update.php";
    public String GET_POST_STICKY = "https://app-server.example/app/"+DEV_MODE+"/v1/_postgetsticky.php";
    public String GET_POSTS_PENDING= "https://app-server.example/app/"+DEV_MODE+"/v1/_postspending.php";
    public String GET_POST_SINGLE = "https://app-server.example/app/"+DEV_MODE+"/v1/_postsingle.php";
    public String GET_POST_LOVED = "https://app-server.example/app/"+DEV_MODE+"/v1/_postsloved.php";
    public String GET_POSTS_LIKED = "https://app-server.example/app/"+DEV_MODE+"/v1/_postslikes.php";
    public String GET_POSTS_WATCHING = "https://app-server.example/app/"+DEV_MODE+"/v1/_postswatched.php";
    public String GET_POSTS_SAVED = "https://app-server.example/app/"+DEV_MODE+"/v1/_postssaved.php";
    public String GET_POSTS_REPORTED = "https://app-server.example/app/"+DEV_MODE+"/v1/_postsreported.php";
    public String GET_POSTS_FOR_USER = "https://app-server.example/app/"+DEV_MODE+"/v1/_postuser.php";
    public String GET_POSTS_FOR_USER_MORE = "https://app-server.example/app/"+DEV_MODE+"/v1/_postusermore.php";
    public String GET_POSTS_COMMENTS= "https://app-server.example/app/"+DEV_MODE+"/v1/_commuser.php";
    public String GET_POSTS_COMMENTS_MORE = "https://app-server.example/app/"+DEV_MODE+"/v1/_commusermore.php";
    public String GET_POST_CARD_IMAGES = "https://app-server.example/app/"+DEV_MODE+"/v1/_post_cardimages.php";
    /**
     * SUBMIT_POST and BUMP_POST are the only addresses that point into v4.
     */
    public String SUBMIT_POST = "https://app-server.example/app/"+DEV_MODE+"/v4/_subpost.php";
    public String EDIT_POST = "https://app-server.example/app/"+DEV_MODE+"/v1/_postedit.php";
    public String DELETE_POST = "https://app-server.example/app/"+DEV_MODE+"/v1/_postdel.php";
    public String SUBMIT_PHOTO_DATA = "https://app-server.example/app/"+DEV_MODE+"/v1/_subphotodata.php";
    public String POST_ACTION_LIKE = "https://app-server.example/app/"+DEV_MODE+"/v1/_postaction_like.php";
    public String POST_ACTION_UNLIKE = "https://app-server.example/app/"+DEV_MODE+"/v1/_postaction_unlike.php";
    public String POST_ACTION_LOVE = "https://app-server.example/app/"+DEV_MODE+"/v1/_postaction_love.php";
    public String POST_ACTION_UNLOVE = "https://app-server.example/app/"+DEV_MODE+"/v1/_postaction_unlove.php";
    public String POST_ACTION_WATCH = "https://app-server.example/app/"+DEV_MODE+"/v1/_postaction_watch.php";
    public String POST_ACTION_UNWATCH= "https://app-server.example/app/"+DEV_MODE+"/v1/_postaction_unwatch.php";
    /**
     * POST_ACTION_SAVE uses v2 while POST_ACTION_UNSAVE uses v1, so the two actions of this pair
     * do not share a folder.
     */
    public String POST_ACTION_SAVE = "https://app-server.example/app/"+DEV_MODE+"/v2/_postaction_save.php";
    public String POST_ACTION_UNSAVE = "https://app-server.example/app/"+DEV_MODE+"/v1/_postaction_unsave.php";
    public String COMMENT_ACTION_LIKE = "https://app-server.example/app/"+DEV_MODE+"/v1/_commlike.php";
    public String COMMENT_ACTION_UNLIKE = "https://app-server.example/app/"+DEV_MODE+"/v1/_communlike.php";
    public String SEARCH_POSTS= "https://app-server.example/app/"+DEV_MODE+"/v1/_srch.php";
    public String SEARCH_MORE = "https://app-server.example/app/"+DEV_MODE+"/v1/_srchmore.php";
    public String SUBMIT_CRASH = "https://app-server.example/app/"+DEV_MODE+"/v1/_subcrash.php";
    public String UPDATE_LASTONLINE= "https://app-server.example/app/"+DEV_MODE+"/v1/_update_lastonline.php";
    public String BUMP_POST = "https://app-server.example/app/"+DEV_MODE+"/v4/bmpst.php";

    public String UPDATE_REPORT_STATUS = "https://app-server.example/app/"+DEV_MODE+"/v1/_update_reportstatus.php";
    public String BAN_USER = "https://app-server.example/app/"+DEV_MODE+"/v1/_banuser.php";
    public String APPROVE_POST = "https://app-server.example/app/"+DEV_MODE+"/v1/_postapprove.php";

    /**
     * These three message addresses use v1, while VALIDATE_USER and BANNED_CHECKER below go to v2.
     */
    public String SEND_ADMIN_MESSAGE = "https://app-server.example/app/"+DEV_MODE+"/v1/sendMes.php";
    public String GET_ADMIN_RESPONSE = "https://app-server.example/app/"+DEV_MODE+"/v1/getMes.php";
    public String MARK_MESSAGE_READ = "https://app-server.example/app/"+DEV_MODE+"/v1/markMes.php";
    public String VALIDATE_USER = "https://app-server.example/app/"+DEV_MODE+"/v2/verifyCheck.php";
    public String BANNED_CHECKER = "https://app-server.example/app/"+DEV_MODE+"/v2/bannedChecker.php";

    /**
     * The six statistics addresses share the v3 folder and differ only in the script name; for
     * example, userStats ends in "/v3/userStat.php". getUsage further down sits in the same
     * folder.
     */
    public String userStats = "https://app-server.example/app/"+DEV_MODE+"/v3/userStat.php";
    public String postStats = "https://app-server.example/app/"+DEV_MODE+"/v3/postStat.php";
    public String commStats = "https://app-server.example/app/"+DEV_MODE+"/v3/commStat.php";
    public String likeStats = "https://app-server.example/app/"+DEV_MODE+"/v3/likeStat.php";
    public String loveStats = "https://app-server.example/app/"+DEV_MODE+"/v3/loveStat.php";
    public String scrapStats = "https://app-server.example/app/"+DEV_MODE+"/v3/scrapStat.php";

    /**
     * Each remaining address is a single v3 entry. Field names here switch between upper, camel
     * and lower case, so a field's naming style says nothing about its folder.
     */
    public String REGISTER_USER_A = "https://app-server.example/app/"+DEV_MODE+"/v3/regad.php";

    public String changePassword = "https://app-server.example/app/"+DEV_MODE+"/v3/psch.php";

    public String guid = "https://app-server.example/app/"+DEV_MODE+"/v3/guid.php";

    public String getUsage = "https://app-server.example/app/"+DEV_MODE+"/v3/usageStat.php";

}
