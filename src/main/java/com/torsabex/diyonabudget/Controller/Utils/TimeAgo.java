package com.torsabex.diyonabudget.Controller.Utils;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class TimeAgo {

    public static String getTimeAgo(String dateSubmitted){
        String time = dateSubmitted;
        String timeAgo;

        if (!(dateSubmitted.equals("Just now")) && !(dateSubmitted.equals("STICKY"))) {
            try {
                // Get time previously
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                sdf.setTimeZone(TimeZone.getDefault());
                long ltime = sdf.parse(time).getTime();

                // time + offset, with the daylight saving shift only while it is in effect
                int gmtOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());

                // get current time + offset
                long now = System.currentTimeMillis()+gmtOffset;

                CharSequence ago =
                        DateUtils.getRelativeTimeSpanString(ltime, now, DateUtils.MINUTE_IN_MILLIS);

                // fix if time is like, zero mins ago excecute if
                timeAgo = ago.toString();
                if (timeAgo.startsWith("0 ")) {
                    timeAgo = "Just now";
                }


            } catch (ParseException ee) {
                ee.printStackTrace();
                timeAgo = time;
            }
        } else {
            timeAgo = dateSubmitted;
        }

        return timeAgo;
    }
}
