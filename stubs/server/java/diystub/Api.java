/*
 * Answers the app's server requests inside the test JVM from a JDBC database. The constructor maps
 * each path to a handler. answer looks up the path, wraps the form fields in a Form and runs the
 * handler, then returns a List result as JSON and any other result as a string, with null becoming
 * 0. Handlers share one Connection and go through rows, one, update, addOnce and add, so each
 * reply reflects the tables the tests have filled. answer is synchronized, so requests are handled
 * one at a time.
 */
package diystub;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The endpoints of the app's server (part of the StubServer stand-in), keyed by the path after /app/php/
 * (and stats/newadmin.php). Every reply is computed from the database, in the form the app parses:
 * digits where it calls parseInt, JSON arrays ([] when empty) where it parses JSON.
 */
final class Api {

    interface Handler {
        Object run(Form f) throws SQLException;
    }

    /** A request's form fields; a missing field reads as "" (or 0). */
    static final class Form {
        final Map<String, String> m;

        Form(Map<String, String> m) {
            this.m = m;
        }

        String s(String... names) {
            for (String name : names) {
                if (m.containsKey(name)) {
                    return m.get(name);
                }
            }
            return "";
        }

        int i(String name) {
            try {
                return Integer.parseInt(s(name).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    private static final int PAGE = 10;
    private static final int COMMENT_PAGE = 20;

    /** A post as the feed reads it, plus its first image's columns; "_" columns stay unsent. */
    private static final String POST = "SELECT p.id, p.userID, u.username, p.datePosted, p.originalDate, p.title,"
            + " p.message, p.postType, i.imageURL, i.fileExt,"
            + " (SELECT COUNT(*) FROM post_likes x WHERE x.postID=p.id) likeCount,"
            + " (SELECT COUNT(*) FROM comments x WHERE x.postID=p.id) commentCount,"
            + " (SELECT COUNT(*) FROM loves x WHERE x.postID=p.id) heartCount,"
            + " (SELECT MIN(x.id) FROM post_likes x WHERE x.postID=p.id AND x.userID=?) liked,"
            + " (SELECT MIN(x.id) FROM loves x WHERE x.postID=p.id AND x.userID=?) heartID,"
            + " (SELECT MIN(x.id) FROM watches x WHERE x.postID=p.id AND x.userID=?) watchID,"
            + " (SELECT MIN(x.id) FROM scraps x WHERE x.postID=p.id AND x.userID=?) savedID,"
            + " (SELECT COUNT(*) FROM post_images x WHERE x.postID=p.id) numberOfImages, p.status, p.backdrop,"
            + " i.thumbnail, i.width, i.height, i.orientation, p.sticky \"_sticky\""
            + " FROM posts p LEFT JOIN users u ON u.id=p.userID"
            + " LEFT JOIN post_images i ON i.id=(SELECT MIN(x.id) FROM post_images x WHERE x.postID=p.id)";

    /** Comment: the keys Model.Comment reads, some also under a second name. */
    private static final String COMMENT = "SELECT c.id, c.postID, c.userID, u.username, c.comment, c.comment message,"
            + " c.datePosted, c.datePosted dateSubmitted, c.datePosted \"date\","
            + " (SELECT COUNT(*) FROM comment_likes x WHERE x.commentID=c.id) likeCount,"
            + " (SELECT MIN(x.id) FROM comment_likes x WHERE x.commentID=c.id AND x.userGiv=?) liked,"
            + " (SELECT MIN(x.id) FROM comment_likes x WHERE x.commentID=c.id AND x.userGiv=?) likeID,"
            + " c.commentImage, c.fileExt, c.thumbnail, c.width, c.height, c.orientation"
            + " FROM comments c LEFT JOIN users u ON u.id=c.userID ";

    private static final String USER = "SELECT u.email, u.username, u.dateJoined,"
            + " (SELECT COUNT(*) FROM posts x WHERE x.userID=u.id) postCount,"
            + " (SELECT COUNT(*) FROM comments x WHERE x.userID=u.id) commentCount,"
            + " (SELECT COUNT(*) FROM post_likes x JOIN posts p ON p.id=x.postID WHERE p.userID=u.id) postLikes,"
            + " (SELECT COUNT(*) FROM comment_likes x JOIN comments c ON c.id=x.commentID WHERE c.userID=u.id) commentLikes,"
            + " u.userCode, u.token \"Token\","
            + " (SELECT COUNT(*) FROM loves x JOIN posts p ON p.id=x.postID WHERE p.userID=u.id) heartRecieved,"
            + " (SELECT COUNT(*) FROM loves x WHERE x.userID=u.id) heartGiven,"
            + " (SELECT COUNT(*) FROM watches x WHERE x.userID=u.id) totalWatching,"
            + " u.note, COALESCE(u.lastLoggedIn, u.dateJoined) lastLoggedIn, u.id FROM users u WHERE u.id=?";

    /** Post reactions: add path, remove path, table, the remove path's id field. */
    private static final String[][] REACTIONS = {
            {"v1/_postaction_like.php", "v1/_postaction_unlike.php", "post_likes", "likeID"},
            {"v1/_postaction_love.php", "v1/_postaction_unlove.php", "loves", "heartID"},
            {"v1/_postaction_watch.php", "v1/_postaction_unwatch.php", "watches", "watchID"}};

    /** Profile tabs: path and which posts of userID. */
    private static final String[][] PROFILE_LISTS = {
            {"v1/_postusermore.php", "t.userID=?"},
            {"v1/_postslikes.php", "t.id IN (SELECT postID FROM post_likes WHERE userID=?)"},
            {"v1/_postsloved.php", "t.id IN (SELECT postID FROM loves WHERE userID=?)"},
            {"v1/_postswatched.php", "t.id IN (SELECT postID FROM watches WHERE userID=?)"}};

    /** Admin statistics: path, table, creation date column. */
    private static final String[][] STATS = {
            {"v3/userStat.php", "users", "dateJoined"}, {"v3/postStat.php", "posts", "originalDate"},
            {"v3/commStat.php", "comments", "datePosted"}, {"v3/likeStat.php", "post_likes", "dateAdded"},
            {"v3/loveStat.php", "loves", "dateAdded"}, {"v3/scrapStat.php", "scraps", "dateAdded"}};

    /** Push endpoints: path, FCM type, who receives (selected by postID; the admins for a report). */
    private static final String[][] PUSHES = {
            {"pushNotification.php", "watchcom", "SELECT userID FROM watches WHERE postID=?"},
            {"pushNofiticationOP.php", "postop", "SELECT userID FROM posts WHERE id=?"},
            {"pushNotificationReport.php", "report", "SELECT id FROM users WHERE userCode IN (1025, 1057, 2685) AND ? IS NOT NULL"}};

    private static final String[] POST_PARTS = {"post_images", "comments", "post_likes", "loves", "watches",
            "poll_options", "post_reports", "noots"};

    private final Connection db;
    private final List<StubServer.Push> pushes;
    private final Map<String, Handler> routes = new HashMap<>();

    Api(Connection db, List<StubServer.Push> pushes) {
        this.db = db;
        this.pushes = pushes;

        // accounts and users
        on("v1/_login.php", f -> orZero(one("SELECT id FROM users WHERE username=? AND password=?",
                f.s("username"), f.s("userpassword"))));
        on("v3/_checkfb_user.php", f -> orZero(one("SELECT id FROM users WHERE email=?", f.s("fbID"))));
        on("v2/_reguser.php", f -> register(f, 0));
        on("v3/regad.php", f -> register(f, f.i("userCode")));
        on("userExists.php", f -> rows("SELECT COUNT(*) total FROM users WHERE username=?", f.s("username")));
        on("v1/_userdata.php", f -> rows(USER, f.i("userID")));
        on("v1/_update_lastonline.php", f -> update("UPDATE users SET lastLoggedIn=LOCALTIMESTAMP(0) WHERE id=?",
                f.i("userID")));
        on("v3/psch.php", f -> update("UPDATE users SET password=? WHERE id=?", f.s("newPass"), f.i("userID")));
        on("v3/guid.php", f -> rows("SELECT id, email FROM users WHERE username=?", f.s("username")));
        on("v2/verifyCheck.php", f -> {
            Object note = one("SELECT note FROM users WHERE id=?", f.i("userID"));
            return note != null && note.toString().contains("BANNED") ? note : "OK";
        });
        on("registerToken.php", f -> update("UPDATE users SET token=? WHERE id=?", "x" + f.s("token"), f.i("userID")));

        // feed, search, single posts and their images
        on("v1/_postgetsticky.php", f -> posts(f.i("userID"), "", "WHERE t.\"_sticky\" ORDER BY t.datePosted DESC"));
        on("v1/_postgetall.php", f -> feed(f, 0));
        on("v1/_postgetmore.php", f -> feed(f, f.i("numberOfItems")));
        on("v1/_postsingle.php", f -> posts(f.i("userID"), "", "WHERE t.id=?", f.i("postID")));
        on("v1/_postsingle_update.php", f -> posts(f.i("userID"), "", "WHERE t.id=?", f.i("postID")));
        on("v1/_postspending.php", f -> posts(f.i("userID"), "", "WHERE t.status=555 ORDER BY t.datePosted DESC"));
        on("v1/_srch.php", this::search);
        on("v1/_srchmore.php", this::search);
        on("v1/_post_cardimages.php", f -> rows("SELECT imageURL, fileExt, thumbnail, width, height, orientation"
                + " FROM post_images WHERE postID=? ORDER BY id", f.i("postID")));
        // the post page uses this thumbnail as it is, so it gets its extension here
        on("getImages.php", f -> rows("SELECT imageURL, fileExt, width, height, orientation,"
                + " CASE WHEN thumbnail='' THEN imageURL ELSE thumbnail END || fileExt thumbnail"
                + " FROM post_images WHERE postID=? ORDER BY id", f.i("postID")));

        // comments, newest first
        on("v1/_commsub.php", f -> add("comments", f, "userID", "postID", "comment", "commentImage", "fileExt",
                "thumbnail", "width", "height", "orientation"));
        on("v1/_commget.php", f -> comments(f.i("userID"), "WHERE c.postID=? ORDER BY c.id DESC LIMIT ?",
                f.i("postIDs"), COMMENT_PAGE));
        on("v1/_commmore.php", f -> comments(f.i("userID"), "WHERE c.postID=? ORDER BY c.id DESC LIMIT ? OFFSET ?",
                f.i("postIDs"), COMMENT_PAGE, f.i("lastCount")));
        on("v1/_commusermore.php", f -> comments(f.i("userID"), "WHERE c.userID=? ORDER BY c.id DESC LIMIT ? OFFSET ?",
                f.i("userID"), PAGE, f.i("itemCount")));
        on("v1/_commdel.php", f -> {
            update("DELETE FROM comment_likes WHERE commentID=?", f.i("commentID"));
            return update("DELETE FROM comments WHERE id=?", f.i("commentID"));
        });
        on("v1/_commlike.php", f -> addOnce("comment_likes", 2, new String[]{"userGiv", "commentID"},
                f.i("userGiv"), f.i("commentID")));
        on("v1/_communlike.php", f -> update("DELETE FROM comment_likes WHERE id=?", f.i("likeID")));

        // posts: submit, edit, delete, images, polls, questions, bump
        on("v4/_subpost.php", f -> {
            // the app can send the same post twice in a row: keep one
            Object same = one("SELECT MAX(id) FROM posts WHERE userID=? AND message=? AND postType=?"
                    + " AND originalDate >= LOCALTIMESTAMP(0) - INTERVAL '10' SECOND",
                    f.i("userID"), f.s("message"), f.i("posttype"));
            return same != null ? same : addOnce("posts", 0,
                    new String[]{"userID", "title", "message", "postType", "status", "backdrop"},
                    f.i("userID"), f.s("title"), f.s("message"), f.i("posttype"), f.i("status"), f.i("backdrop"));
        });
        on("v1/_subphotodata.php", f -> addOnce("post_images", 2,
                new String[]{"postID", "imageURL", "userID", "fileExt", "thumbnail", "width", "height", "orientation"},
                f.i("postID"), f.s("urlpath"), f.i("userID"), f.s("fileExt"), f.s("thumbnail"),
                f.i("width"), f.i("height"), f.i("orientation")));
        on("v1/_postedit.php", f -> update("UPDATE posts SET title=?, message=?, postType=?, backdrop=? WHERE id=?",
                f.s("title"), f.s("message"), f.i("postType"), f.i("backdrop"), f.i("postID")));
        on("deleteImages.php", f -> update("DELETE FROM post_images WHERE postID=?"
                        + " AND (imageURL=? OR ?<>'' AND LOCATE(?, imageURL)>0)",
                f.i("postID"), f.s("imageURL"), f.s("imageURL"), f.s("imageURL")));
        on("v1/_postdel.php", f -> {
            int id = f.i("postID");
            update("DELETE FROM comment_likes WHERE commentID IN (SELECT id FROM comments WHERE postID=?)", id);
            for (String table : POST_PARTS) {
                update("DELETE FROM " + table + " WHERE postID=?", id);
            }
            return update("DELETE FROM posts WHERE id=?", id);
        });
        on("v4/bmpst.php", f -> update("UPDATE posts SET originalDate=COALESCE(originalDate, datePosted),"
                + " datePosted=LOCALTIMESTAMP(0) WHERE id=?", f.i("postID")));
        on("markQuestion.php", f -> update("UPDATE posts SET postType=? WHERE id=?", f.i("postType"), f.i("postID")));
        on("v1/_postapprove.php", f -> update("UPDATE posts SET status=0 WHERE id=?", f.i("postID")));
        on("submitPoll.php", f -> addOnce("poll_options", 2, new String[]{"postID", "pollOption"},
                f.i("postID"), f.s("pollOption")));
        on("getPoll.php", f -> rows("SELECT id, pollOption, pollVotes FROM poll_options WHERE postID=? ORDER BY id",
                f.i("postID")));
        on("postVote.php", f -> update("UPDATE poll_options SET pollVotes=pollVotes+? WHERE id=?",
                f.i("addremove"), f.i("voteID")));

        // reactions: an add returns the (existing or new) row id, a remove takes it back
        for (String[] r : REACTIONS) {
            on(r[0], f -> addOnce(r[2], 2, new String[]{"userID", "postID"}, f.i("userID"), f.i("postID")));
            on(r[1], f -> update("DELETE FROM " + r[2] + " WHERE id=?", f.i(r[3])));
        }

        // profile tabs: posts of the profile owner, with his own like/love/watch ids
        for (String[] list : PROFILE_LISTS) {
            on(list[0], f -> posts(f.i("userID"), "", "WHERE " + list[1]
                    + " ORDER BY t.datePosted DESC, t.id DESC LIMIT ? OFFSET ?", f.i("userID"), PAGE, f.i("itemCount")));
        }
        on("v1/_postsreported.php", f -> posts(f.i("userID"),
                ", (SELECT r.message FROM post_reports r WHERE r.postID=t.id AND r.status=0 ORDER BY r.id DESC"
                        + " FETCH FIRST ROW ONLY) reportMessage,"
                        + " (SELECT r.type FROM post_reports r WHERE r.postID=t.id AND r.status=0 ORDER BY r.id DESC"
                        + " FETCH FIRST ROW ONLY) reportType",
                "WHERE EXISTS (SELECT 1 FROM post_reports r WHERE r.postID=t.id AND r.status=0)"
                        + " ORDER BY t.datePosted DESC LIMIT ? OFFSET ?", PAGE, f.i("itemCount")));

        // scrapbook
        on("v2/_postaction_save.php", f -> add("scraps", f, "postID", "scrapText", "userID", "scrapURL", "width",
                "height", "rotation"));
        on("v1/_postaction_unsave.php", f -> update("DELETE FROM scraps WHERE id=?", f.i("saveID")));
        on("v1/_postssaved.php", f -> rows("SELECT id, scrapURL, scrapText, postID, width, height, rotation"
                + " FROM scraps WHERE userID=? ORDER BY id DESC", f.i("userID")));
        on("v3/delScrap.php", f -> update("DELETE FROM scraps WHERE id=? AND userID=?", f.i("scrapID"), f.i("userID")));
        on("v3/modifyScrap.php", f -> update("UPDATE scraps SET scrapURL=? WHERE id=?", f.s("scrapURL"), f.i("id")));

        // app settings and statistics
        on("v1/_app_stats.php", f -> rows("SELECT name, descr \"desc\" FROM app_settings ORDER BY pos"));
        on("v1/_app_statsbanner.php", f -> update("UPDATE app_settings SET descr=? WHERE name='banner'",
                String.valueOf(Boolean.parseBoolean(f.s("bannerShow").trim()))));
        on("v1/_app_statsverify.php", f -> update("UPDATE app_settings SET descr=? WHERE name='verify'",
                String.valueOf(Boolean.parseBoolean(f.s("verifyApproval").trim()))));
        on("v1/_statistics.php", f -> userStatistics(false));
        on("v1/_newstatistics.php", f -> userStatistics(true));
        on("v3/usageStat.php", f -> usage());
        for (String[] stat : STATS) {
            on(stat[0], f -> periods(stat[1], stat[2]));
        }
        on("stats/newadmin.php", f -> add("admin_log", f, "appID", "username", "createdBy"));

        // reports and moderation
        on("v2/reportPost.php", f -> add("post_reports", f, "postID", "userID", "type", "message"));
        on("v2/reportPostCheck.php", f -> rows("SELECT COUNT(*) total FROM post_reports WHERE postID=? AND status=0",
                f.i("postID")));
        on("v2/_post_toApproval.php", f -> update("UPDATE posts SET status=555 WHERE id=?", f.i("postID")));
        on("v2/reportUser.php", f -> add("user_reports", f, "userID", "reportedUserID", "username", "reason"));
        on("v1/_update_reportstatus.php", f -> {
            int n = update("UPDATE post_reports SET status=? WHERE postID=? AND status=0", f.i("status"), f.i("postID"));
            if (f.i("status") == 1) {
                update("UPDATE posts SET status=0 WHERE id=? AND status=555", f.i("postID"));
            }
            return n;
        });
        on("v1/_banuser.php", f -> update("UPDATE users SET note=? WHERE id=?", f.s("reason"), f.i("userID")));

        // pushes and noots
        for (String[] push : PUSHES) {
            on(push[0], f -> push(f, push[1], push[2]));
        }
        on("sendNoot.php", f -> addOnce("noots", 0, new String[]{"postID", "userID", "postTitle", "message"},
                f.i("postID"), f.i("userID"), f.s("title"), f.s("message")));
        on("getNoots.php", f -> rows("SELECT n.id, n.postID, n.userID, n.postTitle, n.message, n.dateSubmitted,"
                        + " 1 counter FROM noots n WHERE n.userID<>? AND n.dateSubmitted>?"
                        + " AND (n.postID IN (SELECT postID FROM watches WHERE userID=?)"
                        + " OR n.postID IN (SELECT id FROM posts WHERE userID=?)) ORDER BY n.dateSubmitted, n.id",
                f.i("userID"), date(f.s("from")), f.i("userID"), f.i("userID")));

        // messages to the admins
        on("v1/sendMes.php", f -> add("admin_messages", f, "userID", "message"));
        on("v1/getMes.php", f -> rows("SELECT id, response FROM admin_messages WHERE userID=? AND response<>''"
                + " AND NOT isRead ORDER BY id FETCH FIRST ROW ONLY", f.i("userID")));
        on("v1/markMes.php", f -> update("UPDATE admin_messages SET isRead=TRUE WHERE id=?", f.i("mesID")));

        // crash reports, under either set of names the app uses
        on("v1/_subcrash.php", f -> addOnce("crash_logs", 0,
                new String[]{"userID", "deviceInfo", "logInfo", "className", "lineNo"}, f.s("userID"),
                f.s("deviceInfo", "model"), f.s("logInfo", "log"), f.s("className", "class"), f.s("lineNo", "line")));
    }

    private void on(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** The reply to one request, or null for an unknown path. */
    synchronized String answer(String path, Map<String, String> form) {
        Handler handler = routes.get(path);
        if (handler == null) {
            return null;
        }
        try {
            Object result = handler.run(new Form(form));
            return result instanceof List ? StubServer.json(result) : String.valueOf(orZero(result));
        } catch (SQLException | RuntimeException e) {
            System.err.println("diystub: " + path + " " + form + ": " + e);
            return "0";
        }
    }

    private Object register(Form f, int userCode) throws SQLException {
        if (one("SELECT id FROM users WHERE username=?", f.s("username")) != null) {
            return 0;
        }
        return addOnce("users", 0, new String[]{"username", "email", "password", "token", "dID", "note", "userCode"},
                f.s("username"), f.s("email"), f.s("password"), f.s("token"), f.s("dID"), f.s("note"), userCode);
    }

    private List<Map<String, Object>> feed(Form f, int offset) throws SQLException {
        int type = f.i("postFeedType");
        if (offset > 0 && type <= 1) {
            // the app counts the sticky posts heading the main feed among the posts it holds
            offset = Math.max(0, offset - ((Number) one("SELECT COUNT(*) FROM posts WHERE sticky AND status>=0")).intValue());
        }
        return posts(f.i("userID"), "", "WHERE NOT t.\"_sticky\" AND t.status=0"
                        + " AND (? NOT IN (2, 3, 4) OR t.postType=? OR ?=2 AND t.postType=22)"
                        + " ORDER BY " + order(f) + " LIMIT ? OFFSET ?", type, type, type, PAGE, offset);
    }

    /** Free text, "searchCat, word, word..." (any word) or "PENDING POSTS", in the message, paged. */
    private List<Map<String, Object>> search(Form f) throws SQLException {
        String query = f.s("searchQuery");
        List<Object> args = new ArrayList<>();
        StringBuilder where = new StringBuilder("WHERE t.status=");
        if (query.equals("PENDING POSTS")) {
            where.append("555");
        } else {
            where.append("0");
            String[] words = query.startsWith("searchCat,") ? query.substring(10).split(",") : new String[]{query};
            String or = " AND (";
            for (String word : words) {
                if (!word.trim().isEmpty()) {
                    where.append(or).append("LOWER(t.message) LIKE ?");
                    args.add("%" + word.trim().toLowerCase().replaceAll("([\\\\%_])", "\\\\$1") + "%");
                    or = " OR ";
                }
            }
            where.append(or.equals(" OR ") ? ")" : "");
        }
        args.add(PAGE);
        args.add(f.i("numberOfItems"));
        return posts(f.i("userID"), "", where + " ORDER BY " + order(f) + " LIMIT ? OFFSET ?", args.toArray());
    }

    /** sortType: 1 newest, 2 best (likes and loves), 3 trending (loves), 4 most comments. */
    private static String order(Form f) {
        switch (f.s("sortType").trim()) {
            case "2":
                return "t.likeCount+t.heartCount DESC, t.datePosted DESC, t.id DESC";
            case "3":
                return "t.heartCount DESC, t.likeCount DESC, t.datePosted DESC, t.id DESC";
            case "4":
                return "t.commentCount DESC, t.datePosted DESC, t.id DESC";
            default:
                return "t.datePosted DESC, t.id DESC";
        }
    }

    /** Posts as seen by viewer; extra adds columns computed from t (no parameters), tail filters and orders t. */
    private List<Map<String, Object>> posts(int viewer, String extra, String tail, Object... args) throws SQLException {
        Object[] all = new Object[args.length + 4];
        Arrays.fill(all, 0, 4, viewer);
        System.arraycopy(args, 0, all, 4, args.length);
        return rows("SELECT t.*" + extra + " FROM (" + POST + ") t " + tail, all);
    }

    private List<Map<String, Object>> comments(int viewer, String tail, Object... args) throws SQLException {
        Object[] all = new Object[args.length + 2];
        Arrays.fill(all, 0, 2, viewer);
        System.arraycopy(args, 0, all, 2, args.length);
        return rows(COMMENT + tail, all);
    }

    /** Records the FCM message "type--username--text--postID--userID" for each receiver but the sender. */
    private int push(Form f, String type, String receivers) throws SQLException {
        String message = type + "--" + part(f.s("username")) + "--" + part(f.s("comment")) + "--" + f.i("postID")
                + "--" + f.i("userID");
        List<Map<String, Object>> to = rows("SELECT id, token FROM users WHERE id IN (" + receivers + ") AND id<>?"
                + " ORDER BY id", f.i("postID"), f.i("userID"));
        // Nothing is delivered through FCM here. Each message is only appended to the shared
        // pushes list, with the stored token's leading "x" removed, where tests can read it.
        for (Map<String, Object> user : to) {
            pushes.add(new StubServer.Push((Integer) user.get("id"), user.get("token").toString().replaceFirst("^x", ""),
                    message));
        }
        return to.size();
    }

    /** A message part the app can split on "--": never empty, no "--" inside. */
    private static String part(String s) {
        s = s.replaceAll("-{2,}", "-").replaceAll("^-|-$", "");
        return s.isEmpty() ? "." : s;
    }

    private List<Map<String, Object>> userStatistics(boolean joined) throws SQLException {
        LocalDateTime now = now();
        LocalDateTime today = now.toLocalDate().atStartOfDay();
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("usersTotal", one("SELECT COUNT(*) FROM users"));
        String online = "SELECT COUNT(*) FROM users WHERE lastLoggedIn>=?";
        String registered = "SELECT COUNT(*) FROM users WHERE dateJoined>=?";
        row.put("usersDay", joined ? one(registered, today) : one(online, now.minusDays(1)));
        row.put("usersHour", one(online, now.minusHours(1)));
        row.put("usersMonth", one(registered, today.withDayOfMonth(1)));
        row.put("usersWeek", one(registered, today.with(DayOfWeek.MONDAY)));
        return List.of(row);
    }

    /** Users, users online today and in the last hour, and today's actions. */
    private List<Map<String, Object>> usage() throws SQLException {
        LocalDateTime now = now();
        LocalDateTime today = now.toLocalDate().atStartOfDay();
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("totUser", one("SELECT COUNT(*) FROM users"));
        row.put("totday", one("SELECT COUNT(*) FROM users WHERE lastLoggedIn>=?", today));
        row.put("tothour", one("SELECT COUNT(*) FROM users WHERE lastLoggedIn>=?", now.minusHours(1)));
        String[][] counts = {{"likes", "post_likes", "dateAdded"}, {"loves", "loves", "dateAdded"},
                {"watch", "watches", "dateAdded"}, {"scrap", "scraps", "dateAdded"},
                {"comments", "comments", "datePosted"}, {"commLike", "comment_likes", "dateAdded"},
                {"posts", "posts", "originalDate"}};
        for (String[] c : counts) {
            row.put(c[0], one("SELECT COUNT(*) FROM " + c[1] + " WHERE " + c[2] + ">=?", today));
        }
        return List.of(row);
    }

    /** New rows of a table per period (calendar days, weeks from Monday, months; UTC). */
    private List<Map<String, Object>> periods(String table, String column) throws SQLException {
        LocalDateTime today = now().toLocalDate().atStartOfDay();
        LocalDateTime week = today.with(DayOfWeek.MONDAY);
        LocalDateTime month = today.withDayOfMonth(1);
        LocalDateTime far = today.plusYears(100);
        Object[][] spans = {{"total", today.minusYears(100), far}, {"today", today, far},
                {"yesterday", today.minusDays(1), today}, {"thisWeek", week, far}, {"lastWeek", week.minusWeeks(1), week},
                {"month", month, far}, {"lastMonth", month.minusMonths(1), month}};
        Map<String, Object> row = new LinkedHashMap<>();
        for (Object[] span : spans) {
            row.put((String) span[0], one("SELECT COUNT(*) FROM " + table + " WHERE " + column + ">=? AND " + column
                    + "<?", span[1], span[2]));
        }
        return List.of(row);
    }

    private LocalDateTime now() throws SQLException {
        return (LocalDateTime) one("SELECT LOCALTIMESTAMP(0)");
    }

    private static LocalDateTime date(String s) {
        try {
            return LocalDateTime.parse(s.trim(), StubServer.DATE);
        } catch (DateTimeParseException e) {
            return LocalDateTime.of(1970, 1, 1, 0, 0);
        }
    }

    private static Object orZero(Object o) {
        return o == null ? 0 : o;
    }

    // ----- database -----

    private PreparedStatement prepare(String sql, int keys, Object... args) throws SQLException {
        PreparedStatement st = db.prepareStatement(sql, keys);
        for (int i = 0; i < args.length; i++) {
            st.setObject(i + 1, args[i]);
        }
        return st;
    }

    private List<Map<String, Object>> rows(String sql, Object... args) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement st = prepare(sql, Statement.NO_GENERATED_KEYS, args); ResultSet rs = st.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int c = 1; c <= md.getColumnCount(); c++) {
                    if (!md.getColumnLabel(c).startsWith("_")) {
                        // as LocalDateTime: java.sql.Timestamp would shift by the JVM's time zone
                        row.put(md.getColumnLabel(c), md.getColumnType(c) == Types.TIMESTAMP
                                ? rs.getObject(c, LocalDateTime.class) : rs.getObject(c));
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private Object one(String sql, Object... args) throws SQLException {
        List<Map<String, Object>> rows = rows(sql, args);
        return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
    }

    private int update(String sql, Object... args) throws SQLException {
        try (PreparedStatement st = prepare(sql, Statement.NO_GENERATED_KEYS, args)) {
            return st.executeUpdate();
        }
    }

    /** Inserts a row and returns its id; if the first keyCount columns already match a row, returns that id. */
    private Object addOnce(String table, int keyCount, String[] columns, Object... values) throws SQLException {
        if (keyCount > 0) {
            StringBuilder where = new StringBuilder();
            for (int i = 0; i < keyCount; i++) {
                where.append(i == 0 ? " WHERE " : " AND ").append(columns[i]).append("=?");
            }
            Object id = one("SELECT MIN(id) FROM " + table + where, Arrays.copyOf(values, keyCount));
            if (id != null) {
                return id;
            }
        }
        String marks = String.join(",", Collections.nCopies(columns.length, "?"));
        try (PreparedStatement st = prepare("INSERT INTO " + table + "(" + String.join(",", columns) + ") VALUES ("
                + marks + ")", Statement.RETURN_GENERATED_KEYS, values)) {
            st.executeUpdate();
            try (ResultSet keys = st.getGeneratedKeys()) {
                return keys.next() ? keys.getObject(1) : 0;
            }
        }
    }

    /** Inserts the form fields of these names that were sent (the others keep their defaults). */
    private Object add(String table, Form f, String... names) throws SQLException {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String name : names) {
            if (f.m.containsKey(name)) {
                columns.add(name);
                values.add(f.m.get(name));
            }
        }
        return addOnce(table, 0, columns.toArray(new String[0]), values.toArray());
    }
}
