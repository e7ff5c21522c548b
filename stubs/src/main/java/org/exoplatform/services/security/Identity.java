// Stand-in for the platform's security identity: the signed-in user.
package org.exoplatform.services.security;

public class Identity {

  private final String userId;

  public Identity(String userId) {
    this.userId = userId;
  }

  public String getUserId() {
    return userId;
  }
}
