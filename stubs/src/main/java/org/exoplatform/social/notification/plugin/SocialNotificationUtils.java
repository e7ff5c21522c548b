// Stand-in for the platform's social notification arguments: the key of an activity's id.
package org.exoplatform.social.notification.plugin;

import org.exoplatform.commons.api.notification.model.ArgumentLiteral;

public class SocialNotificationUtils {

  public static final ArgumentLiteral ACTIVITY_ID = new ArgumentLiteral("activityId");
}
