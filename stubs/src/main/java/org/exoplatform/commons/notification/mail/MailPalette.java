// Stand-in for the platform's mail palette: the light and dark mail colours, and the one a template is bound to.
package org.exoplatform.commons.notification.mail;

import java.util.Map;

public class MailPalette {

  public static final Map<String, String> LIGHT = Map.of("surface", "#ffffff", "background", "#f9f9f9", "text", "#333333",
                                                         "secondaryText", "#999999", "link", "#2f5e92", "border", "#d8d8d8",
                                                         "primary", "#224886");

  public static final Map<String, String> DARK = Map.of("surface", "#1E2328", "background", "#14181B", "text", "#E6EAEE",
                                                        "secondaryText", "#9AA4AD", "link", "#5FA9AC", "border", "#3A4148",
                                                        "primary", "#3F8487");

  @SuppressWarnings("unchecked")
  public static Map<String, String> of(Map<String, ?> templateContext) {
    Object palette = templateContext.get("MAIL_PALETTE");
    return palette == null ? LIGHT : (Map<String, String>) palette;
  }
}
