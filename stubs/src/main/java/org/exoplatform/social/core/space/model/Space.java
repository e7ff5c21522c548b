// Stand-in for the platform's space: its id, names and managers.
package org.exoplatform.social.core.space.model;

import java.util.List;

public class Space {

  private final long id;

  private final String prettyName;

  private final String displayName;

  private final List<String> managers;

  public Space(long id, String prettyName, String displayName, List<String> managers) {
    this.id = id;
    this.prettyName = prettyName;
    this.displayName = displayName;
    this.managers = managers;
  }

  public long getId() {
    return id;
  }

  public String getPrettyName() {
    return prettyName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public List<String> getManagers() {
    return managers;
  }
}
