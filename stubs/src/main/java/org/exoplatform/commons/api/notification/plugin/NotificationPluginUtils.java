// Stand-in for the platform's notification helpers: each user reads English here.
package org.exoplatform.commons.api.notification.plugin;

import java.util.Locale;

public class NotificationPluginUtils {

  public static String getLanguage(String userId) {
    return Locale.ENGLISH.getLanguage();
  }
}
