// Stand-in for the XM common SDK's date helper (attribution/log service).
package com.xm.xmcommon.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class XMDateUtil {
    private XMDateUtil() {
    }

    public static String formatYMD(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(timeMillis));
    }

    public static boolean isToday(long timeMillis) {
        return formatYMD(timeMillis).equals(formatYMD(System.currentTimeMillis()));
    }
}
