// Stand-in for the platform's activity store: the activities saved in it, by id.
package org.exoplatform.social.core.manager;

import java.util.HashMap;
import java.util.Map;

import org.exoplatform.social.core.activity.model.ExoSocialActivity;

public class ActivityManager {

  private final Map<String, ExoSocialActivity> activities = new HashMap<>();

  /**
   * Assigns no id, unlike the platform's saveActivity, which generates one.
   */
  public void saveActivity(ExoSocialActivity activity) {
    activities.put(activity.getId(), activity);
  }

  public ExoSocialActivity getActivity(String activityId) {
    return activities.get(activityId);
  }

  public String getActivityTitle(String activityId) {
    ExoSocialActivity activity = getActivity(activityId);
    return activity == null ? null : activity.getTitle();
  }
}
