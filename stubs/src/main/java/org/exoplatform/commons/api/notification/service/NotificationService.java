// Stand-in for the platform's notification service: builds each notification's mail with the mail channel's builder for its plugin, and keeps the mails sent.
package org.exoplatform.commons.api.notification.service;

import java.util.ArrayList;
import java.util.List;

import org.exoplatform.commons.api.notification.NotificationContext;
import org.exoplatform.commons.api.notification.channel.template.AbstractTemplateBuilder;
import org.exoplatform.commons.api.notification.channel.template.TemplateProvider;
import org.exoplatform.commons.api.notification.model.ChannelKey;
import org.exoplatform.commons.api.notification.model.MessageInfo;
import org.exoplatform.commons.api.notification.model.NotificationInfo;

public class NotificationService {

  private final List<TemplateProvider> providers = new ArrayList<>();

  private final List<MessageInfo> sentMails = new ArrayList<>();

  public void registerTemplateProvider(TemplateProvider provider) {
    providers.add(provider);
  }

  /**
   * Builds each mail at once into sentMails and prints a null result to standard error; the
   * platform delivers through its channels and keeps no such list.
   */
  public void send(NotificationInfo notification) {
    for (TemplateProvider provider : providers) {
      AbstractTemplateBuilder builder = provider.getTemplateBuilder(notification.getKey());
      if (builder != null && ChannelKey.key("MAIL_CHANNEL").equals(provider.getChannelKey())) {
        NotificationContext ctx = new NotificationContext(notification);
        MessageInfo mail = builder.buildMessage(ctx);
        if (mail == null) {
          System.err.println("No mail for " + notification.getTo() + ": " + ctx.getException());
        } else {
          sentMails.add(mail);
        }
      }
    }
  }

  public List<MessageInfo> getSentMails() {
    return sentMails;
  }
}
