package io.melbetro.kudos.mcp;

import org.exoplatform.social.core.activity.model.ExoSocialActivity;
import org.exoplatform.social.notification.Utils;

import io.melbetro.mcp.server.plugin.SpaceScopeResolver;

/**
 * The {@code activity} resolver of the tools' space_scope declarations:
 * places an activity in its space.
 */
public class ActivitySpaceScopeResolver implements SpaceScopeResolver {

  @Override
  public String getName() {
    return "activity";
  }

  /**
   * Returns the space of the activity, null for an unknown activity or one
   * outside any space.
   */
  @Override
  public Long spaceOf(String activityId) {
    ExoSocialActivity activity = Utils.getActivityManager().getActivity(activityId);
    return activity == null ? null : activity.getSpaceId();
  }
}
