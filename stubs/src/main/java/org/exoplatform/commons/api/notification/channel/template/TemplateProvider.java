// Stand-in for the platform's template provider: a channel's builders and template files, by plugin.
package org.exoplatform.commons.api.notification.channel.template;

import java.util.HashMap;
import java.util.Map;

import org.exoplatform.commons.api.notification.model.ChannelKey;

public abstract class TemplateProvider {

  /**
   * Keyed by the plugin id string, where the platform's TemplateProvider keys builders by
   * PluginKey.
   */
  protected final Map<String, AbstractTemplateBuilder> templateBuilders = new HashMap<>();

  protected final Map<String, String> templateFilePaths = new HashMap<>();

  private final ChannelKey channelKey;

  protected TemplateProvider(ChannelKey channelKey) {
    this.channelKey = channelKey;
  }

  public ChannelKey getChannelKey() {
    return channelKey;
  }

  public AbstractTemplateBuilder getTemplateBuilder(String pluginId) {
    return templateBuilders.get(pluginId);
  }

  public String getTemplateFilePath(String pluginId) {
    return templateFilePaths.get(pluginId);
  }
}
