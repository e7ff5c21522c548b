/*
 * Runs Kudos tool calls typed on standard input against KudosMcpTool, after seeding the platform
 * services with three users, two spaces and three activities and registering them in CommonsUtils,
 * where KudosService and KudosTemplateBuilder look them up. For each line, the tool name must
 * match both a loaded tool definition and a public method of KudosMcpTool under its snake_case
 * name. When an agent acts in a space, McpToolSpaceScopeService checks the call first. The JSON
 * arguments are then bound to the method's parameters by snake_case name, and the result is
 * printed as JSON. Any mails sent during the call are printed after it and then cleared.
 */
package io.melbetro.kudos.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.exoplatform.commons.api.notification.model.MessageInfo;
import org.exoplatform.commons.api.notification.service.NotificationService;
import org.exoplatform.commons.utils.CommonsUtils;
import org.exoplatform.portal.branding.BrandingService;
import org.exoplatform.services.security.ConversationState;
import org.exoplatform.social.common.xmlprocessor.XMLProcessor;
import org.exoplatform.social.core.activity.model.ExoSocialActivity;
import org.exoplatform.social.core.identity.model.Identity;
import org.exoplatform.social.core.manager.ActivityManager;
import org.exoplatform.social.core.manager.IdentityManager;
import org.exoplatform.social.core.space.model.Space;
import org.exoplatform.social.core.space.spi.SpaceService;
import org.springframework.beans.factory.support.StaticListableBeanFactory;

import io.melbetro.kudos.mcp.ActivitySpaceScopeResolver;
import io.melbetro.kudos.mcp.KudosMcpTool;
import io.melbetro.kudos.notification.provider.MailTemplateProvider;
import io.melbetro.kudos.service.KudosService;
import io.melbetro.mcp.server.constant.Origin;
import io.melbetro.mcp.server.model.ActingIdentity;
import io.melbetro.mcp.server.model.SimpleToolDefinition;
import io.melbetro.mcp.server.plugin.SpaceScopeResolver;
import io.melbetro.mcp.server.service.McpToolSpaceScopeService;
import io.melbetro.mcp.server.util.McpToolUtils;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Plays the host of the Kudos add-on: fills the platform stand-ins with a
 * small world, joins the add-on's classes as the host does, and runs the tool
 * calls read from standard input, one a line: {@code <tool_name> <json arguments>}.
 */
public class KudosExample {

  /**
   * One mapper parses every argument line, converts each argument node to a parameter type, and
   * writes every result.
   */
  private static final JsonMapper MAPPER = JsonMapper.builder().build();

  /**
   * Takes {@code --user NAME}, and optionally {@code --space ID --origin MENTION|PROPOSAL}
   * for the calls of an agent inside a space.
   */
  public static void main(String[] args) throws IOException {
    // Arguments are read in pairs, so "--user john --space 12" gives {--user=john, --space=12}; a
    // last argument without a value is dropped, and a repeated option keeps its later value.
    Map<String, String> options = new HashMap<>();
    for (int i = 0; i + 1 < args.length; i += 2) {
      options.put(args[i], args[i + 1]);
    }
    IdentityManager identityManager = new IdentityManager();
    // Each row is {user name, first name, last name}; saving under USER_PROVIDER lets
    // getOrCreateIdentity(USER_PROVIDER, name) find the user later.
    for (String[] user : new String[][] { { "john", "John", "Smith" }, { "mary", "Mary", "Jones" }, { "paul", "Paul", "Brown" } }) {
      Identity identity = new Identity(KudosService.USER_PROVIDER, user[0]);
      identity.getProfile().setProperty("firstName", user[1]);
      identity.getProfile().setProperty("lastName", user[2]);
      identityManager.saveIdentity(identity);
    }
    BrandingService brandingService = new BrandingService();
    // Mary's mails take the dark path of KudosTemplateBuilder, which uses the dark palette and
    // strips inline colours.
    brandingService.setDisplayMode("mary", "dark");
    SpaceService spaceService = new SpaceService();
    // The list holds the managers that KudosService notifies, so a kudos to space 12 mails mary;
    // the two names are the pretty name used in links and the display name shown in the mail.
    spaceService.saveSpace(new Space(12, "marketing", "Marketing", List.of("mary")));
    spaceService.saveSpace(new Space(99, "sales", "Sales", List.of("john")));
    ActivityManager activityManager = new ActivityManager();
    activityManager.saveActivity(new ExoSocialActivity("7", "Our launch plan", "mary", null, 12L));
    // Activity 9 is paul's comment on post 7, so a kudos on 9 goes to paul and his mail shows the
    // title of post 7.
    activityManager.saveActivity(new ExoSocialActivity("9", "Nice plan!", "paul", "7", 12L));
    activityManager.saveActivity(new ExoSocialActivity("8", "Quarterly figures", "john", null, 99L));
    NotificationService notificationService = new NotificationService();
    notificationService.registerTemplateProvider(new MailTemplateProvider(new XMLProcessor()));
    // Every service must be registered before the first call, because KudosService and the
    // template builder fetch them through CommonsUtils.getService while a call runs.
    CommonsUtils.addService(IdentityManager.class, identityManager);
    CommonsUtils.addService(BrandingService.class, brandingService);
    CommonsUtils.addService(SpaceService.class, spaceService);
    CommonsUtils.addService(ActivityManager.class, activityManager);
    CommonsUtils.addService(NotificationService.class, notificationService);

    // Each sender may send 3 kudos per calendar month.
    KudosMcpTool tool = new KudosMcpTool(new KudosService(3));
    StaticListableBeanFactory beans = new StaticListableBeanFactory();
    // The resolver reports its name as "activity", which is how a tool's space_scope declaration
    // names it; the scope service receives it through the bean provider.
    beans.addBean("activity", new ActivitySpaceScopeResolver());
    McpToolSpaceScopeService scopeService = new McpToolSpaceScopeService(beans.getBeanProvider(SpaceScopeResolver.class));
    Map<String, SimpleToolDefinition> definitions = new HashMap<>();
    // Definitions are keyed by tool name; when two definitions share a name, the later one wins.
    McpToolUtils.parseToolDefinitions(KudosExample.class.getResource("/ai-tool-definitions.json"))
                .forEach(definition -> definitions.put(definition.getName(), definition));
    // Without --space the agent stays null and no call is scope-checked. With --space, a missing
    // or unknown --origin makes Origin.valueOf throw before the loop starts, and that error is not
    // caught.
    ActingIdentity agent = null;
    if (options.containsKey("--space")) {
      agent = ActingIdentity.agent("agent-kudos", "KUDOS_ASSISTANT", Origin.valueOf(options.get("--origin")), Long.valueOf(options.get("--space")));
    }
    ConversationState.setCurrent(new ConversationState(new org.exoplatform.services.security.Identity(options.get("--user"))));

    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = input.readLine()) != null;) {
      // The line splits at the first run of whitespace: "cancel_kudos {\"kudos_id\": 1}" gives the
      // name and the JSON text, and a bare name gets "{}". A blank line gives the name "", which
      // has no definition and is reported as an unknown tool.
      String[] call = line.trim().split("\\s+", 2);
      String arguments = call.length > 1 ? call[1] : "{}";
      try {
        SimpleToolDefinition definition = definitions.get(call[0]);
        // getMethods also returns methods such as hashCode (hash_code), but the definition check
        // stops a name that is in no definition from reaching them.
        Method method = Arrays.stream(KudosMcpTool.class.getMethods())
                              .filter(candidate -> definition != null && snakeCase(candidate.getName()).equals(call[0]))
                              .findFirst()
                              .orElseThrow(() -> new IllegalArgumentException("Unknown tool: " + call[0]));
        // Only agent calls are scope-checked, and the check runs on the raw argument text before
        // the method is invoked.
        if (agent != null) {
          scopeService.enforce(call[0], definition, arguments, agent);
        }
        JsonNode values = MAPPER.readTree(arguments);
        // Each JSON property is read under the parameter's name in snake_case, so receiverType
        // reads receiver_type and kudosId reads kudos_id.
        Object[] parameters = Arrays.stream(method.getParameters())
                                    .map(parameter -> MAPPER.treeToValue(values.get(snakeCase(parameter.getName())),
                                                                         parameter.getType()))
                                    .toArray();
        System.out.println(MAPPER.writeValueAsString(method.invoke(tool, parameters)));
      } catch (Exception e) {
        // InvocationTargetException wraps the tool's own exception, so its cause's message is
        // printed, for example "Error: john has no kudos left this month"; only the first line of
        // the message is kept.
        System.out.println(("Error: " + (e instanceof InvocationTargetException ? e.getCause() : e).getMessage()).split("\n")[0]);
      }
      // Mails are printed after the result even when the call failed, and the list is cleared so
      // that the next call shows only its own mails.
      for (MessageInfo mail : notificationService.getSentMails()) {
        System.out.println("Mail to " + mail.to() + ": " + mail.subject() + "\n" + mail.body());
      }
      notificationService.getSentMails().clear();
    }
  }

  /**
   * An underscore goes between a lowercase letter or digit and the capital that follows it, and
   * then everything is lowercased: sendKudosOnActivity gives send_kudos_on_activity, and getURL
   * gives get_url.
   */
  private static String snakeCase(String name) {
    return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
  }
}
