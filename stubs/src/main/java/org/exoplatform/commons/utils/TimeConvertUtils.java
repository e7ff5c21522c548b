// Stand-in for the platform's time-ago conversion: minutes, hours or days since a date.
package org.exoplatform.commons.utils;

import java.util.Date;
import java.util.Locale;

public class TimeConvertUtils {

  public static String convertXTimeAgoByTimeServer(Date date, String format, Locale locale, int limit) {
    long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
    if (minutes < 1) {
      return "now";
    }
    return minutes < 60 ? minutes + " minutes ago" : minutes < 1440 ? minutes / 60 + " hours ago" : minutes / 1440 + " days ago";
  }
}
