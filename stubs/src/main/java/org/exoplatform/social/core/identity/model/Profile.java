// Stand-in for the platform's profile: a user's properties, full name and avatar.
package org.exoplatform.social.core.identity.model;

import java.util.HashMap;
import java.util.Map;

public class Profile {

  private final Map<String, String> properties = new HashMap<>();

  private final Identity identity;

  public Profile(Identity identity) {
    this.identity = identity;
  }

  public String getProperty(String name) {
    return properties.get(name);
  }

  public void setProperty(String name, String value) {
    properties.put(name, value);
  }

  /**
   * Joins firstName and lastName; the platform's Profile returns its fullName property.
   */
  public String getFullName() {
    return getProperty("firstName") + " " + getProperty("lastName");
  }

  public String getAvatarUrl() {
    return "/portal/rest/v1/social/users/" + identity.getRemoteId() + "/avatar";
  }
}
