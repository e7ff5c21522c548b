/*
 * Each test registers fresh identity, activity, space and notification services in CommonsUtils,
 * creates a KudosService allowing 3 kudos a month, and switches the current user through
 * ConversationState before calling the tools. No template provider is registered here, so mails
 * are not checked.
 */
package io.melbetro.kudos.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.exoplatform.commons.api.notification.service.NotificationService;
import org.exoplatform.commons.utils.CommonsUtils;
import org.exoplatform.services.security.ConversationState;
import org.exoplatform.services.security.Identity;
import org.exoplatform.social.core.activity.model.ExoSocialActivity;
import org.exoplatform.social.core.manager.ActivityManager;
import org.exoplatform.social.core.manager.IdentityManager;
import org.exoplatform.social.core.space.model.Space;
import org.exoplatform.social.core.space.spi.SpaceService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import io.melbetro.kudos.service.Kudos;
import io.melbetro.kudos.service.KudosService;

/**
 * Drives the seven Kudos tools through the service and the platform, as the
 * host joins them.
 */
class KudosMcpToolTest {

  private KudosMcpTool tool;

  @BeforeEach
  void setUp() {
    IdentityManager identityManager = new IdentityManager();
    // Only john and mary exist, so a kudos to "nobody" is refused.
    for (String user : List.of("john", "mary")) {
      identityManager.saveIdentity(new org.exoplatform.social.core.identity.model.Identity(KudosService.USER_PROVIDER, user));
    }
    ActivityManager activityManager = new ActivityManager();
    // Post 7 is mary's, so a kudos on it goes to mary.
    activityManager.saveActivity(new ExoSocialActivity("7", "A post", "mary", null, 12L));
    SpaceService spaceService = new SpaceService();
    // Mary manages space 12, but a kudos to the space keeps the receiver type "space".
    spaceService.saveSpace(new Space(12L, "marketing", "Marketing", List.of("mary")));
    CommonsUtils.addService(IdentityManager.class, identityManager);
    CommonsUtils.addService(ActivityManager.class, activityManager);
    CommonsUtils.addService(SpaceService.class, spaceService);
    CommonsUtils.addService(NotificationService.class, new NotificationService());
    tool = new KudosMcpTool(new KudosService(3));
  }

  @Test
  void theToolsSendListAndCancelTheCurrentUsersKudos() {
    actAs("john");
    // These three sends use up john's allowance of 3, so the allowance reads 0 and a fourth send
    // throws IllegalStateException.
    Kudos toMary = tool.sendKudos("user", "mary", "Thanks");
    Kudos toSpace = tool.sendKudos("space", "12", "Well done");
    Kudos onPost = tool.sendKudosOnActivity("7", "Great post");
    assertEquals("mary", onPost.receiverId());
    assertEquals(0, tool.getMyKudosAllowance());
    assertThrows(IllegalStateException.class, () -> tool.sendKudos("user", "mary", "One more"));
    // Sent kudos come newest first, so a limit of 2 returns the last two sends.
    assertEquals(List.of(onPost, toSpace), tool.listSentKudos(2));
    assertEquals(List.of(onPost), tool.listKudosOnActivity("7"));

    actAs("mary");
    // toSpace has the receiver type "space", so it is not among mary's received kudos even though
    // she manages space 12.
    assertEquals(List.of(onPost, toMary), tool.listReceivedKudos(10));
    assertThrows(IllegalStateException.class, () -> tool.cancelKudos(toMary.id()));

    actAs("john");
    // Cancelling removes the kudos, so john's count for this month drops from 3 to 2 and the
    // allowance reads 3 - 2 = 1.
    assertEquals(toMary, tool.cancelKudos(toMary.id()));
    assertEquals(1, tool.getMyKudosAllowance());
  }

  @Test
  void theServiceRefusesUnknownReceivers() {
    actAs("john");
    // Both refusals happen before anything is saved, so john's allowance stays untouched.
    assertThrows(IllegalArgumentException.class, () -> tool.sendKudosOnActivity("404", "Hi"));
    assertThrows(IllegalArgumentException.class, () -> tool.sendKudos("user", "nobody", "Hi"));
  }

  /**
   * KudosMcpTool reads the current user from ConversationState on every call, so switching the
   * state switches the acting user.
   */
  private static void actAs(String user) {
    ConversationState.setCurrent(new ConversationState(new Identity(user)));
  }
}
