// Stand-in for the platform's time-ago conversion: the minutes since a date.
package org.exoplatform.commons.utils;

import java.util.Date;
import java.util.Locale;

public class TimeConvertUtils {

  public static String convertXTimeAgoByTimeServer(Date date, String format, Locale locale, int limit) {
    long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
    return minutes < 1 ? "now" : minutes + " minutes ago";
  }
}
