// Stand-in for the platform's notification: its plugin key, its receiver and its named values.
package org.exoplatform.commons.api.notification.model;

import java.util.HashMap;
import java.util.Map;

public class NotificationInfo {

  private final Map<String, String> ownerParameter = new HashMap<>();

  private String key;

  private String to;

  private long lastModifiedDate;

  public static NotificationInfo instance() {
    return new NotificationInfo();
  }

  public NotificationInfo key(String key) {
    this.key = key;
    return this;
  }

  /**
   * Returns a plain string, where the platform's getKey returns a PluginKey.
   */
  public String getKey() {
    return key;
  }

  public NotificationInfo setTo(String to) {
    this.to = to;
    return this;
  }

  public String getTo() {
    return to;
  }

  public NotificationInfo with(String name, String value) {
    ownerParameter.put(name, value);
    return this;
  }

  public String getValueOwnerParameter(String name) {
    return ownerParameter.get(name);
  }

  public void setLastModifiedDate(long lastModifiedDate) {
    this.lastModifiedDate = lastModifiedDate;
  }
}
