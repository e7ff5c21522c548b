/*
 * Sends one kudos from john on paul's comment through KudosService, with the mail provider
 * registered and paul in dark mode. It then checks the single mail collected: the mail is
 * addressed to paul, the message has lost its inline colour, the parent post's title appears, and
 * a dark palette colour is present.
 */
package io.melbetro.kudos.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.exoplatform.commons.api.notification.model.MessageInfo;
import org.exoplatform.commons.api.notification.service.NotificationService;
import org.exoplatform.commons.utils.CommonsUtils;
import org.exoplatform.portal.branding.BrandingService;
import org.exoplatform.social.common.xmlprocessor.XMLProcessor;
import org.exoplatform.social.core.activity.model.ExoSocialActivity;
import org.exoplatform.social.core.identity.model.Identity;
import org.exoplatform.social.core.manager.ActivityManager;
import org.exoplatform.social.core.manager.IdentityManager;
import org.junit.jupiter.api.Test;

import io.melbetro.kudos.notification.provider.MailTemplateProvider;
import io.melbetro.kudos.service.KudosService;

/**
 * A kudos sent reaches its receiver as a mail rendered in the receiver's
 * display mode.
 */
class KudosReceiverMailTest {

  @Test
  void aKudosOnACommentMailsItsPosterInDarkMode() {
    // The relative path assumes that the test runs from the kudos-services module directory.
    System.setProperty("kudos.webapp.dir", "../kudos-webapps/src/main/webapp");
    IdentityManager identityManager = new IdentityManager();
    for (String user : new String[] { "john", "paul" }) {
      Identity identity = new Identity(KudosService.USER_PROVIDER, user);
      identity.getProfile().setProperty("firstName", user);
      identityManager.saveIdentity(identity);
    }
    ActivityManager activityManager = new ActivityManager();
    activityManager.saveActivity(new ExoSocialActivity("7", "The launch plan", "john", null, 12L));
    // Comment 9, posted by paul, has post 7 as its parent, so paul receives the kudos and the mail
    // shows post 7's title.
    activityManager.saveActivity(new ExoSocialActivity("9", "A comment", "paul", "7", 12L));
    BrandingService brandingService = new BrandingService();
    // Dark mode for paul selects the dark palette and the colour stripping.
    brandingService.setDisplayMode("paul", "dark");
    NotificationService notificationService = new NotificationService();
    notificationService.registerTemplateProvider(new MailTemplateProvider(new XMLProcessor()));
    CommonsUtils.addService(IdentityManager.class, identityManager);
    CommonsUtils.addService(ActivityManager.class, activityManager);
    CommonsUtils.addService(BrandingService.class, brandingService);
    CommonsUtils.addService(NotificationService.class, notificationService);

    // No SpaceService is registered, which is enough here because a kudos on an activity carries
    // no SPACE_ID and the space lookup is skipped.
    new KudosService(3).sendKudosOnActivity("john", "9", "<p style=\"color:#000000\">Great answer</p>");

    assertEquals(1, notificationService.getSentMails().size());
    MessageInfo mail = notificationService.getSentMails().get(0);
    assertEquals("paul", mail.to());
    // The style held only a colour, so the whole attribute is gone.
    assertTrue(mail.body().contains("<p>Great answer</p>"), mail.body());
    assertTrue(mail.body().contains("The launch plan"), mail.body());
    // #1E2328 must appear in the mail, while the message's own #000000 must not.
    assertTrue(mail.body().contains("#1E2328"), mail.body());
    assertFalse(mail.body().contains("#000000"), mail.body());
  }
}
