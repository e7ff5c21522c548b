// Stand-in for the platform's mention helpers: this host has no role mentions to translate, so the text comes back.
package org.exoplatform.social.core.utils;

import java.util.Locale;

public class MentionUtils {

  public static String substituteRoleWithLocale(String text, Locale locale) {
    return text;
  }
}
