// Stand-in for the platform's social identity: a user of a provider, with a profile.
package org.exoplatform.social.core.identity.model;

public class Identity {

  private final String providerId;

  private final String remoteId;

  private final Profile profile = new Profile(this);

  public Identity(String providerId, String remoteId) {
    this.providerId = providerId;
    this.remoteId = remoteId;
  }

  public String getProviderId() {
    return providerId;
  }

  public String getRemoteId() {
    return remoteId;
  }

  public Profile getProfile() {
    return profile;
  }
}
