// Stand-in for the platform's notification context: the notification being built and what went wrong.
package org.exoplatform.commons.api.notification;

import org.exoplatform.commons.api.notification.model.NotificationInfo;

public class NotificationContext {

  private final NotificationInfo notificationInfo;

  private Exception exception;

  public NotificationContext(NotificationInfo notificationInfo) {
    this.notificationInfo = notificationInfo;
  }

  public NotificationInfo getNotificationInfo() {
    return notificationInfo;
  }

  public Exception getException() {
    return exception;
  }

  public void setException(Exception exception) {
    this.exception = exception;
  }
}
