// Stand-in for the platform's links: the portal's address and a redirect link to an object by type and id.
package org.exoplatform.social.notification;

import org.exoplatform.commons.utils.CommonsUtils;

public class LinkProviderUtils {

  public static String getBaseUrl() {
    return CommonsUtils.getCurrentDomain() + "/portal";
  }

  public static String getRedirectUrl(String type, String id) {
    return getBaseUrl() + "/redirect/" + type + "/" + id;
  }
}
