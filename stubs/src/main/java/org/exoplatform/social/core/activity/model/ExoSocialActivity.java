// Stand-in for the platform's activity: a post, or a comment on its parent, in a space or not.
package org.exoplatform.social.core.activity.model;

public class ExoSocialActivity {

  private final String id;

  private final String title;

  private final String posterId;

  private final String parentId;

  private final Long spaceId;

  public ExoSocialActivity(String id, String title, String posterId, String parentId, Long spaceId) {
    this.id = id;
    this.title = title;
    this.posterId = posterId;
    this.parentId = parentId;
    this.spaceId = spaceId;
  }

  public String getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public String getPosterId() {
    return posterId;
  }

  public String getParentId() {
    return parentId;
  }

  public Long getSpaceId() {
    return spaceId;
  }
}
