// Stand-in for the platform's template context: the values of one template, its labels and escaping.
package org.exoplatform.commons.api.notification.service.template;

import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

public class TemplateContext extends HashMap<String, Object> {

  private static final String BUNDLE = "locale.notification.KudosNotification";

  private final String pluginId;

  private final String templatePath;

  private final String language;

  public TemplateContext(String pluginId, String templatePath, String language) {
    this.pluginId = pluginId;
    this.templatePath = templatePath;
    this.language = language;
  }

  public String getPluginId() {
    return pluginId;
  }

  public String getTemplatePath() {
    return templatePath;
  }

  public String appRes(String key, Object... params) {
    // Every plugin reads the one fixed bundle, unlike the platform, which uses the bundle
    // configured for the template.
    String label = ResourceBundle.getBundle(BUNDLE, Locale.forLanguageTag(language)).getString(key);
    for (int i = 0; i < params.length; i++) {
      label = label.replace("{" + i + "}", String.valueOf(params[i]));
    }
    return label;
  }

  public String escapeHTML(String value) {
    return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
