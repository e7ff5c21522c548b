// Stand-in for the platform's template builder: turns a notification into a message for one channel.
package org.exoplatform.commons.api.notification.channel.template;

import org.exoplatform.commons.api.notification.NotificationContext;
import org.exoplatform.commons.api.notification.model.MessageInfo;

public abstract class AbstractTemplateBuilder {

  public abstract MessageInfo buildMessage(NotificationContext ctx);
}
