// Stand-in for the platform's notification argument: a named key.
package org.exoplatform.commons.api.notification.model;

public class ArgumentLiteral {

  private final String key;

  public ArgumentLiteral(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }
}
