// Stand-in for the platform's notification channel key: a channel's name, such as MAIL_CHANNEL.
package org.exoplatform.commons.api.notification.model;

public record ChannelKey(String id) {

  public static ChannelKey key(String id) {
    return new ChannelKey(id);
  }
}
