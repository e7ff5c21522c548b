// Stand-in for the platform's identity store: the saved identities stand for the user directory, so an unknown user gets none.
package org.exoplatform.social.core.manager;

import java.util.HashMap;
import java.util.Map;

import org.exoplatform.social.core.identity.model.Identity;

public class IdentityManager {

  private final Map<String, Identity> identities = new HashMap<>();

  public void saveIdentity(Identity identity) {
    identities.put(identity.getProviderId() + ":" + identity.getRemoteId(), identity);
  }

  public Identity getOrCreateIdentity(String providerId, String remoteId) {
    return identities.get(providerId + ":" + remoteId);
  }

  public Identity getOrCreateIdentity(String providerId, String remoteId, boolean forceLoadProfile) {
    return getOrCreateIdentity(providerId, remoteId);
  }
}
