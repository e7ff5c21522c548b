/*
 * Renders the mail that tells a kudos receiver about it. The builder reads the sender, message,
 * activity and space from the NotificationInfo parameters and fills a TemplateContext for the
 * plugin's template in the receiver's language. It then processes the subject and the Groovy body
 * into a MessageInfo addressed to the receiver. For a kudos on a comment, the title and link are
 * those of the parent post. When the provider is on the mail channel, the receiver's palette is
 * added, and in dark mode the colour declarations are stripped from the inline styles of the
 * message and the title. Any failure is recorded on the NotificationContext instead of being
 * thrown.
 */
package io.melbetro.kudos.notification.builder;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.exoplatform.commons.api.notification.NotificationContext;
import org.exoplatform.commons.api.notification.channel.template.AbstractTemplateBuilder;
import org.exoplatform.commons.api.notification.channel.template.TemplateProvider;
import org.exoplatform.commons.api.notification.model.ChannelKey;
import org.exoplatform.commons.api.notification.model.MessageInfo;
import org.exoplatform.commons.api.notification.model.NotificationInfo;
import org.exoplatform.commons.api.notification.plugin.NotificationPluginUtils;
import org.exoplatform.commons.api.notification.service.template.TemplateContext;
import org.exoplatform.commons.notification.template.TemplateUtils;
import org.exoplatform.commons.utils.CommonsUtils;
import org.exoplatform.portal.branding.BrandingService;
import org.exoplatform.social.common.xmlprocessor.XMLProcessor;
import org.exoplatform.social.core.activity.model.ExoSocialActivity;
import org.exoplatform.social.core.identity.model.Identity;
import org.exoplatform.social.core.space.model.Space;
import org.exoplatform.social.core.space.spi.SpaceService;
import org.exoplatform.social.notification.LinkProviderUtils;
import org.exoplatform.social.notification.Utils;
import org.exoplatform.social.notification.plugin.SocialNotificationUtils;

import io.melbetro.kudos.service.KudosService;

/**
 * Builds the message that tells the receiver of a kudos about it. On the
 * mail channel the mail takes the receiver's palette, and in dark mode the
 * inline colours of the message and of the activity are removed, so that
 * they read on the dark surface.
 */
public class KudosTemplateBuilder extends AbstractTemplateBuilder {

  /**
   * The palette and the colour stripping apply only when the provider's channel key equals this
   * key; MailTemplateProvider is built from the same key name.
   */
  private static final ChannelKey MAIL_CHANNEL = ChannelKey.key("MAIL_CHANNEL");

  /**
   * Matches a double-quoted style attribute together with the whitespace before it, in any case;
   * group 1 is the attribute value. Single-quoted or unquoted styles are not matched.
   */
  private static final Pattern STYLE = Pattern.compile("(?i)\\s*style=\"([^\"]*)\"");

  /**
   * Matches one color or background-color declaration, including its semicolon and any trailing
   * spaces, so "color:#000;font-weight:bold" becomes "font-weight:bold". The lookbehind keeps
   * names such as border-color intact, because the "-" before "color" blocks the match.
   */
  private static final Pattern COLOR = Pattern.compile("(?i)(?<![\\w-])(?:background-)?color\\s*:[^;]*;?\\s*");

  private final TemplateProvider templateProvider;

  private final XMLProcessor xmlProcessor;

  /**
   * @param pushNotification whether the messages are push notifications; the
   *          kudos ones are all mails
   */
  public KudosTemplateBuilder(TemplateProvider templateProvider, boolean pushNotification, XMLProcessor xmlProcessor) {
    this.templateProvider = templateProvider;
    this.xmlProcessor = xmlProcessor;
  }

  /**
   * Builds the receiver's message from the notification's SENDER_ID,
   * KUDOS_MESSAGE and, where there are, ACTIVITY_ID and SPACE_ID; on a
   * failure, returns null and sets the exception on the context.
   */
  @Override
  public MessageInfo buildMessage(NotificationContext ctx) {
    NotificationInfo notification = ctx.getNotificationInfo();
    // The plugin id selects both the template file and the template in the context.
    String pluginId = notification.getKey();
    String receiver = notification.getTo();
    TemplateContext templateContext = new TemplateContext(pluginId, templateProvider.getTemplateFilePath(pluginId),
                                                          NotificationPluginUtils.getLanguage(receiver));
    try {
      // SENDER_ID holds the sender's user name, which is looked up under the users' identity
      // provider.
      Identity sender = Utils.getIdentityManager()
                             .getOrCreateIdentity(KudosService.USER_PROVIDER, notification.getValueOwnerParameter("SENDER_ID"));
      templateContext.put("USER", sender.getProfile().getFullName());
      // The avatar path gets the current domain as a prefix so that it forms a full address.
      templateContext.put("AVATAR", CommonsUtils.getCurrentDomain() + sender.getProfile().getAvatarUrl());
      templateContext.put("PROFILE_URL", LinkProviderUtils.getRedirectUrl("user", sender.getRemoteId()));
      templateContext.put("FIRSTNAME",
                          Utils.getIdentityManager()
                               .getOrCreateIdentity(KudosService.USER_PROVIDER, receiver)
                               .getProfile()
                               .getProperty("firstName"));

      // A kudos sent directly has no ACTIVITY_ID, so ACTIVITY and the discussion URL stay "". An
      // id whose activity is missing leaves activity null; the resulting error lands in the catch
      // and the method returns null.
      String activityId = notification.getValueOwnerParameter(SocialNotificationUtils.ACTIVITY_ID.getKey());
      String activityTitle = "";
      String discussionUrl = "";
      if (activityId != null) {
        ExoSocialActivity activity = Utils.getActivityManager().getActivity(activityId);
        // a comment shows the post that it comments
        String postId = activity.getParentId() == null ? activity.getId() : activity.getParentId();
        activityTitle = xmlProcessor.process(Utils.getActivityManager().getActivityTitle(postId));
        discussionUrl = LinkProviderUtils.getRedirectUrl("view_full_activity", postId);
      }
      String message = xmlProcessor.process(notification.getValueOwnerParameter("KUDOS_MESSAGE"));
      templateContext.put("VIEW_FULL_DISCUSSION_ACTION_URL", discussionUrl);

      // KudosService sets SPACE_ID only for a kudos to a space. A non-numeric id throws
      // NumberFormatException, which ends in the catch.
      String spaceId = notification.getValueOwnerParameter("SPACE_ID");
      Space space = spaceId == null ? null : CommonsUtils.getService(SpaceService.class).getSpaceById(Long.parseLong(spaceId));
      templateContext.put("IS_SPACE_RECEIVER", String.valueOf(space != null));
      templateContext.put("SPACE", space == null ? "" : space.displayName());
      templateContext.put("SPACE_URL", space == null ? "" : LinkProviderUtils.getRedirectUrl("space", space.prettyName()));
      templateContext.put("FOOTER_LINK", LinkProviderUtils.getRedirectUrl("notification_settings", receiver));

      if (MAIL_CHANNEL.equals(templateProvider.getChannelKey())) {
        BrandingService brandingService = CommonsUtils.getService(BrandingService.class);
        String mode = brandingService.getDisplayMode(receiver);
        boolean dark = "dark".equals(mode);
        Map<String, String> palette = brandingService.getMailPalette(dark);
        // The palette map must accept puts, because the raw mode string is added under "mode".
        palette.put("mode", mode);
        templateContext.put("MAIL_PALETTE", palette);
        // Stripping runs after xmlProcessor has processed the text and before the values are put
        // into the context, so the template receives the stripped HTML.
        if (dark) {
          message = withoutInlineColors(message);
          activityTitle = withoutInlineColors(activityTitle);
        }
      }
      templateContext.put("KUDOS_MESSAGE", message);
      templateContext.put("ACTIVITY", activityTitle);

      // The subject is processed first and stored as SUBJECT, so that the body template can use
      // it.
      String subject = TemplateUtils.processSubject(templateContext);
      templateContext.put("SUBJECT", subject);
      return new MessageInfo(receiver, subject, TemplateUtils.processGroovy(templateContext));
    } catch (Exception e) {
      // The caller reads the failure from the context; a null message means that no mail was
      // built.
      ctx.setException(e);
      return null;
    }
  }

  /**
   * Each style attribute keeps its non-colour declarations and is dropped when none are left: <p
   * style="color:#000000">Hi</p> becomes <p>Hi</p>, and style="color:red; font-weight:bold"
   * becomes style="font-weight:bold". quoteReplacement stops a $ or \ in the remaining style from
   * being read as a group reference.
   */
  private static String withoutInlineColors(String html) {
    if (html == null) {
      return null;
    }
    return STYLE.matcher(html).replaceAll(match -> {
      String rest = COLOR.matcher(match.group(1)).replaceAll("").trim();
      return rest.isEmpty() ? "" : Matcher.quoteReplacement(" style=\"" + rest + "\"");
    });
  }
}
