// Stand-in for the platform's template rendering: renders a template file and a subject label with Groovy.
package org.exoplatform.commons.notification.template;

import groovy.text.GStringTemplateEngine;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.exoplatform.commons.api.notification.service.template.TemplateContext;

public class TemplateUtils {

  // the folder of the add-on's webapp, under whose WEB-INF a war:/ path is resolved
  private static final String WEBAPP_DIR = "kudos.webapp.dir";

  public static String processGroovy(TemplateContext context) {
    // Reads the template from disk, so war:/notification/a.gtmpl becomes
    // kudos.webapp.dir/WEB-INF/notification/a.gtmpl, where the platform loads war:/ paths from the
    // deployed webapp.
    Path file = Path.of(System.getProperty(WEBAPP_DIR, "kudos-webapps/src/main/webapp"), "WEB-INF",
                        context.getTemplatePath().replaceFirst("^war:/", ""));
    StringWriter writer = new StringWriter();
    Map<String, Object> binding = new HashMap<>(context);
    binding.put("_ctx", context);
    binding.put("_templateContext", context);
    binding.put("_writer", writer);
    try {
      new GStringTemplateEngine().createTemplate(Files.readString(file, StandardCharsets.UTF_8)).make(binding).writeTo(writer);
    } catch (Exception e) {
      throw new IllegalStateException("Cannot render " + file, e);
    }
    return writer.toString();
  }

  public static String processSubject(TemplateContext context) {
    try {
      return new GStringTemplateEngine().createTemplate(context.appRes("Notification.subject." + context.getPluginId()))
                                        .make(new HashMap<>(context))
                                        .toString();
    } catch (Exception e) {
      throw new IllegalStateException("Cannot render the subject of " + context.getPluginId(), e);
    }
  }
}
