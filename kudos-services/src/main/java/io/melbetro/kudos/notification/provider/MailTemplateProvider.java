package io.melbetro.kudos.notification.provider;

import org.exoplatform.commons.api.notification.channel.template.TemplateProvider;
import org.exoplatform.commons.api.notification.model.ChannelKey;
import org.exoplatform.social.common.xmlprocessor.XMLProcessor;

import io.melbetro.kudos.notification.builder.KudosTemplateBuilder;

/**
 * The mail channel's templates of the Kudos notifications: the receiver's
 * mail, built by KudosTemplateBuilder from KudosReceiverMailPlugin.gtmpl.
 */
public class MailTemplateProvider extends TemplateProvider {

  /** The plugin of the notification to a kudos receiver. */
  public static final String KUDOS_RECEIVER_PLUGIN = "KudosReceiverPlugin";

  public MailTemplateProvider(XMLProcessor xmlProcessor) {
    super(ChannelKey.key("MAIL_CHANNEL"));
    templateBuilders.put(KUDOS_RECEIVER_PLUGIN, new KudosTemplateBuilder(this, false, xmlProcessor));
    templateFilePaths.put(KUDOS_RECEIVER_PLUGIN, "war:/conf/kudos/templates/notification/mail/KudosReceiverMailPlugin.gtmpl");
  }
}
