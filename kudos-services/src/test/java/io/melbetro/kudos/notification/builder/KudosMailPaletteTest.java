/*
 * Tests the kudos receiver mail in three ways. The Groovy template file is parsed and its source
 * is scanned for hard-coded palette colours. It is also rendered with a GStringTemplateEngine
 * against a bound palette and the HTML is checked. Separately, KudosTemplateBuilder.buildMessage
 * runs with mocked services and static utilities, and the TemplateContext handed to
 * TemplateUtils.processGroovy is captured. The two builder tests share buildMail, which changes
 * only the display mode returned for recipient "mary", so any difference in their results comes
 * from that mode.
 */
package io.melbetro.kudos.notification.builder;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import groovy.text.GStringTemplateEngine;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.exoplatform.commons.api.notification.NotificationContext;
import org.exoplatform.commons.api.notification.channel.template.TemplateProvider;
import org.exoplatform.commons.api.notification.model.ChannelKey;
import org.exoplatform.commons.api.notification.model.MessageInfo;
import org.exoplatform.commons.api.notification.model.NotificationInfo;
import org.exoplatform.commons.api.notification.plugin.NotificationPluginUtils;
import org.exoplatform.commons.api.notification.service.template.TemplateContext;
import org.exoplatform.commons.notification.mail.MailPalette;
import org.exoplatform.commons.notification.template.TemplateUtils;
import org.exoplatform.commons.utils.CommonsUtils;
import org.exoplatform.commons.utils.TimeConvertUtils;
import org.exoplatform.portal.branding.BrandingService;
import org.exoplatform.social.common.xmlprocessor.XMLProcessor;
import org.exoplatform.social.core.activity.model.ExoSocialActivity;
import org.exoplatform.social.core.identity.model.Identity;
import org.exoplatform.social.core.identity.model.Profile;
import org.exoplatform.social.core.manager.ActivityManager;
import org.exoplatform.social.core.manager.IdentityManager;
import org.exoplatform.social.core.utils.MentionUtils;
import org.exoplatform.social.notification.LinkProviderUtils;
import org.exoplatform.social.notification.Utils;
import org.exoplatform.social.notification.plugin.SocialNotificationUtils;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/**
 * Checks that the kudos mail template parses, reads its colours from the
 * mail palette and renders the bound palette.
 */
public class KudosMailPaletteTest {

  /**
   * Paths.get with a relative path resolves against the working directory, so the template is
   * found when tests run from the kudos-services module with the kudos-webapps module beside it.
   */
  private static final Path TEMPLATE = Paths.get("../kudos-webapps/src/main/webapp/"
      + "WEB-INF/conf/kudos/templates/notification/mail/KudosReceiverMailPlugin.gtmpl");

  // matches a palette colour written as a literal instead of read from the palette
  private static final Pattern PALETTE_LITERAL = Pattern.compile(
      "(?i)(bgcolor=\"|background-color:\\s*)#(ffffff|f9f9f9|f1f1f1)"
          + "|(?<![a-z-])(?<!replace\\(\")color:\\s*#(333333|999999)"
          + "|(?<!replace\\(\"color: )#2f5e92"
          + "|border[a-z-]*:\\s*\\d+px solid\\s*#(d8d8d8|224886)");
  
  @Test
  void theTemplateCompilesAndReadsThePalette() throws Exception {
    // The file is read as text, so both checks below look at the template's source and not at
    // rendered output.
    String groovy = Files.readString(TEMPLATE, UTF_8);
    // Compilation errors throw here and fail the test; the compiled template is discarded because
    // only parsing matters.
    new GStringTemplateEngine().createTemplate(groovy);
    // The pattern is case-insensitive, so #FFFFFF is caught too. The (?<![a-z-]) lookbehind keeps
    // background-color and border-color out of the plain color alternative. The replace("
    // lookbehinds let a literal appear as the search text of a replace call, e.g. replace("color:
    // #2f5e92", ...).
    assertFalse(PALETTE_LITERAL.matcher(groovy).find(),
                "a palette colour is left as a literal");
    // Plain substring check: the template must mention MailPalette.of(_templateContext), but it is
    // not executed here.
    assertTrue(groovy.contains("MailPalette.of(_templateContext)"));
  }
  
  @Test
  void theBoundPaletteReachesTheRenderedMail() throws Exception {
    // Every value differs from the literals PALETTE_LITERAL forbids, so seeing one in the output
    // proves it came from the binding.
    Map<String, String> palette = new HashMap<>();
    palette.put("surface", "#1E2328");
    palette.put("background", "#14181B");
    palette.put("text", "#E6EAEE");
    palette.put("secondaryText", "#9AA4AD");
    palette.put("link", "#5FA9AC");
    palette.put("border", "#3A4148");
    palette.put("primary", "#3F8487");
    Map<String, Object> templateContext = new HashMap<>();
    // The palette sits under MAIL_PALETTE inside _templateContext; the assertions below pass only
    // if the template finds the colours there.
    templateContext.put("MAIL_PALETTE", palette);
    StringWriter writer = new StringWriter();
    
    Map<String, Object> binding = new HashMap<>();
    // The stub supplies the appRes, escapeHTML and include calls the template makes on _ctx.
    binding.put("_ctx", new TemplateContextStub());
    binding.put("_templateContext", templateContext);
    // The same writer is bound as _writer and passed to writeTo, so anything the template writes
    // through _writer ends up in the same html string.
    binding.put("_writer", writer);
    // placeholder values for the variables the template reads
    for (String key : new String[] { "ACTIVITY", "KUDOS_MESSAGE", "VIEW_FULL_DISCUSSION_ACTION_URL",
        "FIRSTNAME", "PROFILE_URL", "SPACE", "SPACE_URL", "USER", "AVATAR", "FOOTER_LINK", "SUBJECT" }) {
      // Each placeholder is its own key in lower case, e.g. SUBJECT becomes "subject".
      binding.put(key, key.toLowerCase());
    }
    binding.put("IS_SPACE_RECEIVER", "false");
    
    new GStringTemplateEngine().createTemplate(Files.readString(TEMPLATE, UTF_8))
                               .make(binding)
                               .writeTo(writer);
    String html = writer.toString();
    
    // The surface colour must land in a bgcolor attribute, and the text colour must appear either
    // with or without a space after the colon.
    assertTrue(html.contains("bgcolor=\"#1E2328\""), html);
    assertTrue(html.contains("color:#E6EAEE") || html.contains("color: #E6EAEE"), html);
    // The light default white must not survive once a dark palette is bound.
    assertFalse(html.contains("bgcolor=\"#ffffff\""), html);
  }
  
  /**
   * In dark mode the inline colours are removed from the kudos message and
   * the activity.
   */
  @Test
  void theMessageAndTheActivityAreWrittenForARecipientInDark() {
    TemplateContext templateContext = buildMail("dark");
    
    // The mocked palette holds only "surface", so "mode" must have been added by the builder from
    // the recipient's display mode.
    assertEquals("dark", MailPalette.of(templateContext).get("mode"));
    // The inline style set on KUDOS_MESSAGE and on the parent activity title has been removed in
    // dark mode.
    assertEquals("<p>thanks</p>", templateContext.get("KUDOS_MESSAGE"));
    assertEquals("<p>the post</p>", templateContext.get("ACTIVITY"));
  }
  
  @Test
  void theMessageAndTheActivityAreUntouchedForALightRecipient() {
    TemplateContext templateContext = buildMail("light");
    
    // For a light recipient both strings reach the template exactly as they were supplied.
    assertEquals("<p style=\"color:#000000\">thanks</p>", templateContext.get("KUDOS_MESSAGE"));
    assertEquals("<p style=\"color:#000000\">the post</p>", templateContext.get("ACTIVITY"));
  }
  
  /**
   * Runs {@link KudosTemplateBuilder#buildMessage} for a mail channel with
   * the recipient's display mode, and returns what has been handed to the
   * template rendering.
   */
  private TemplateContext buildMail(String mode) {
    BrandingService brandingService = mock(BrandingService.class);
    when(brandingService.getDisplayMode("mary")).thenReturn(mode);
    // The palette is wrapped in a HashMap so the builder can add entries such as "mode"; a bare
    // Map.of would throw on put.
    when(brandingService.getMailPalette("dark".equals(mode))).thenReturn(new HashMap<>(Map.of("surface", "#1E2328")));
    
    IdentityManager identityManager = mock(IdentityManager.class);
    Identity identity = mock(Identity.class);
    Profile profile = mock(Profile.class);
    // Both getOrCreateIdentity overloads are stubbed, so either call resolves to the same
    // identity.
    when(identityManager.getOrCreateIdentity(anyString(), anyString(), anyBoolean())).thenReturn(identity);
    when(identityManager.getOrCreateIdentity(anyString(), anyString())).thenReturn(identity);
    when(identity.getProfile()).thenReturn(profile);
    // Remote id "john" matches SENDER_ID, while firstName "Mary" serves the recipient's greeting.
    when(identity.getRemoteId()).thenReturn("john");
    when(profile.getFullName()).thenReturn("John Doe");
    when(profile.getProperty("firstName")).thenReturn("Mary");
    
    ActivityManager activityManager = mock(ActivityManager.class);
    ExoSocialActivity activity = mock(ExoSocialActivity.class);
    when(activity.getId()).thenReturn("12");
    when(activity.getTitle()).thenReturn("title");
    // The activity's parent id is 10, and the asserted ACTIVITY text comes from
    // getActivityTitle("10"), not from the activity's own "title".
    when(activity.getParentId()).thenReturn("10");
    when(activityManager.getActivity("12")).thenReturn(activity);
    when(activityManager.getActivityTitle("10")).thenReturn("<p style=\"color:#000000\">the post</p>");
    
    XMLProcessor xmlProcessor = mock(XMLProcessor.class);
    // The processor returns its input unchanged, so any style stripping seen in the dark test is
    // done by the builder.
    when(xmlProcessor.process(anyString())).thenAnswer(invocation -> invocation.getArgument(0));
    
    TemplateProvider templateProvider = mock(TemplateProvider.class);
    // The MAIL_CHANNEL key makes the builder take its mail path, the one that reads the display
    // mode and palette.
    when(templateProvider.getChannelKey()).thenReturn(ChannelKey.key("MAIL_CHANNEL"));
    
    // The recipient "mary" is the user whose display mode and language are stubbed below.
    NotificationInfo notification = NotificationInfo.instance().setTo("mary").key("KudosReceiverPlugin");
    notification.setLastModifiedDate(System.currentTimeMillis());
    notification.with("SENDER_ID", "john")
                .with("KUDOS_MESSAGE", "<p style=\"color:#000000\">thanks</p>")
                .with(SocialNotificationUtils.ACTIVITY_ID.getKey(), "12");
    
    NotificationContext ctx = mock(NotificationContext.class);
    when(ctx.getNotificationInfo()).thenReturn(notification);
    
    // An AtomicReference lets the processGroovy answer lambda store the captured context, since
    // lambdas can only capture effectively final variables.
    AtomicReference<TemplateContext> rendered = new AtomicReference<>();
    // Each static mock is active only inside this try block and is closed at its end, restoring
    // the real static methods.
    try (MockedStatic<CommonsUtils> commonsUtils = mockStatic(CommonsUtils.class);
        MockedStatic<Utils> utils = mockStatic(Utils.class);
        MockedStatic<LinkProviderUtils> links = mockStatic(LinkProviderUtils.class);
        MockedStatic<NotificationPluginUtils> pluginUtils = mockStatic(NotificationPluginUtils.class);
        MockedStatic<MentionUtils> mentionUtils = mockStatic(MentionUtils.class);
        MockedStatic<TimeConvertUtils> timeUtils = mockStatic(TimeConvertUtils.class);
        MockedStatic<TemplateUtils> templateUtils = mockStatic(TemplateUtils.class)) {
      // The builder looks up BrandingService through CommonsUtils, so this stub injects the mocked
      // palette and display mode.
      commonsUtils.when(() -> CommonsUtils.getService(BrandingService.class)).thenReturn(brandingService);
      commonsUtils.when(CommonsUtils::getCurrentDomain).thenReturn("http://host");
      utils.when(Utils::getIdentityManager).thenReturn(identityManager);
      utils.when(Utils::getActivityManager).thenReturn(activityManager);
      links.when(() -> LinkProviderUtils.getRedirectUrl(anyString(), anyString())).thenReturn("/redirect");
      links.when(LinkProviderUtils::getBaseUrl).thenReturn("http://host");
      pluginUtils.when(() -> NotificationPluginUtils.getLanguage("mary")).thenReturn("en");
      mentionUtils.when(() -> MentionUtils.substituteRoleWithLocale(anyString(), any(Locale.class)))
                  .thenAnswer(invocation -> invocation.getArgument(0));
      timeUtils.when(() -> TimeConvertUtils.convertXTimeAgoByTimeServer(any(), anyString(), any(Locale.class), anyInt()))
               .thenReturn("now");
      templateUtils.when(() -> TemplateUtils.processSubject(any(TemplateContext.class))).thenReturn("subject");
      // Rendering is replaced by capturing the TemplateContext and returning an empty body, so the
      // tests inspect inputs rather than HTML.
      templateUtils.when(() -> TemplateUtils.processGroovy(any(TemplateContext.class))).thenAnswer(invocation -> {
        rendered.set(invocation.getArgument(0));
        return "";
      });
      
      // buildMessage must run inside the try so every static call it makes hits the stubs above.
      MessageInfo message = new KudosTemplateBuilder(templateProvider, false, xmlProcessor).buildMessage(ctx);
      assertNotNull(message);
      assertNull(ctx.getException());
    }
    // Null is returned if processGroovy was never called, which would fail the callers'
    // assertions.
    return rendered.get();
  }
  
  /**
   * Minimal stand-in for the template context methods the template calls.
   */
  public static class TemplateContextStub {

    public String appRes(String key, Object... params) {
      // The key is returned in brackets and the params are ignored, e.g. appRes("x") gives "[x]".
      return "[" + key + "]";
    }

    public String escapeHTML(String value) {
      // Values pass through unescaped, so bound placeholders appear in the HTML as given.
      return value;
    }

    /**
     * Included sub-templates are skipped and add nothing to the output.
     */
    public void include(String path, Object templateContext) {
    }

  }

}
