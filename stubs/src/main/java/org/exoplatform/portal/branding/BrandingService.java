// Stand-in for the platform's branding: each user's display mode and the mail palette of a mode.
package org.exoplatform.portal.branding;

import java.util.HashMap;
import java.util.Map;

import org.exoplatform.commons.notification.mail.MailPalette;

public class BrandingService {

  private final Map<String, String> displayModes = new HashMap<>();

  public String getDisplayMode(String userId) {
    return displayModes.getOrDefault(userId, "light");
  }

  public void setDisplayMode(String userId, String mode) {
    displayModes.put(userId, mode);
  }

  public Map<String, String> getMailPalette(boolean dark) {
    return new HashMap<>(dark ? MailPalette.DARK : MailPalette.LIGHT);
  }
}
