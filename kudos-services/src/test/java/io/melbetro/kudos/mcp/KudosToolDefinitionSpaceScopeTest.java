package io.melbetro.kudos.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.melbetro.mcp.server.constant.Origin;
import io.melbetro.mcp.server.model.ActingIdentity;
import io.melbetro.mcp.server.model.SimpleToolDefinition;
import io.melbetro.mcp.server.model.SpaceScopeDeclaration;
import io.melbetro.mcp.server.model.SpaceScopeRefusedException;
import io.melbetro.mcp.server.plugin.SpaceScopeResolver;
import io.melbetro.mcp.server.service.McpToolSpaceScopeService;
import io.melbetro.mcp.server.util.McpToolUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.ObjectProvider;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Pins the space-scope declarations of the shipped Kudos tool definitions.
 *
 * <ul>
 * <li>send_kudos_on_activity — a write on an activity, accepted inside the
 * asker's space and refused outside;</li>
 * <li>list_kudos_on_activity — a read on an activity, accepted inside the
 * asker's space and refused outside;</li>
 * <li>the other Kudos tools carry no declaration and are refused under a
 * space scope.</li>
 * </ul>
 *
 * The accepted arguments are pinned against the schema of each tool, so a new
 * reference-shaped field cannot ship without the declaration declaring it.
 */
class KudosToolDefinitionSpaceScopeTest {

  private static final String DEFINITIONS = "ai-tool-definitions.json";

  /**
   * The same name serves as the declared resolver and as the mocked resolver's getName, which
   * links the two.
   */
  private static final String ACTIVITY      = "activity";

  private static final String SEND_ON_ACTIVITY = "send_kudos_on_activity";

  private static final String LIST_ON_ACTIVITY = "list_kudos_on_activity";

  /**
   * A reference-shaped field name: an id, or a folder/space handle.
   */
  private static final Pattern REFERENCE_SHAPED = Pattern.compile("(^|_)ids?$|[a-z]Ids?$|(?i:folder|space)");

  private static final JsonMapper MAPPER = JsonMapper.builder().build();

  /**
   * The space role each space-scoped declared write is expected to carry.
   */
  private static final Map<String, String> SPACE_ROLES = Map.of(
                                                               SEND_ON_ACTIVITY, "member"
  );

  @Test
  void declaredToolsAreTheExpectedOnes() {
    Map<String, SimpleToolDefinition> declared = declaredTools();
    assertEquals(Set.of(SEND_ON_ACTIVITY, LIST_ON_ACTIVITY), declared.keySet());

    declared.forEach((name, tool) -> {
      // Only send_kudos_on_activity is a write; every other declared tool is expected to be
      // read-only.
      boolean write = SEND_ON_ACTIVITY.equals(name);
      // A missing annotation must not silently fall to the write shape.
      assertNotNull(tool.getAnnotations(), name);
      assertEquals(!write, McpToolSpaceScopeService.isReadTool(tool), name);

      SpaceScopeDeclaration scope = tool.getSpaceScope();
      assertTrue(scope.isWellFormedFor(write), name);
      assertTrue(scope.isObjectKind(), name);
      assertEquals("activity_id", scope.getObjectArg(), name);
      assertEquals(ACTIVITY, scope.getResolver(), name);
      assertFalse(scope.isHexId(), name);
      assertFalse(scope.isSpaceAdmin(), name);
    });

    // send_kudos_on_activity requires approval.
    assertTrue(declared.get(SEND_ON_ACTIVITY).isRequireApproval());
  }

  @Test
  void acceptedArgumentsAreTheSchemaProperties() {
    declaredTools().forEach((name, tool) -> {
      // Set equality ignores order, so the schema may list its properties in any order.
      Set<String> schema = new LinkedHashSet<>(properties(tool).propertyNames());
      Set<String> accepted = acceptedArguments(tool.getSpaceScope());

      // A schema property the declaration does not accept, or an accepted
      // name the schema does not have, both fail here.
      assertEquals(schema, accepted, name);
    });

    // The write allows nothing besides its object but the message.
    assertEquals(Set.of("activity_id", "message"),
                 acceptedArguments(declaredTools().get(SEND_ON_ACTIVITY).getSpaceScope()));
    // getAllowedArgs is compared as a list, which also pins that "message" appears once and alone.
    assertEquals(List.of("message"),
                 declaredTools().get(SEND_ON_ACTIVITY).getSpaceScope().getAllowedArgs());
  }

  @Test
  void theWriteAcceptsNoReferenceBesidesItsPost() {
    SimpleToolDefinition send = declaredTools().get(SEND_ON_ACTIVITY);

    // No reference-shaped name among the allowed arguments.
    send.getSpaceScope().getAllowedArgs().forEach(argument -> assertFalse(REFERENCE_SHAPED.matcher(argument).find(),
                                                                          "accepts " + argument));

    // Nor in the schema, apart from the object argument itself.
    properties(send).propertyNames().stream()
                    .filter(argument -> !"activity_id".equals(argument))
                    .forEach(argument -> assertFalse(REFERENCE_SHAPED.matcher(argument).find(),
                                                     "the schema holds " + argument));

    // Pin the pattern itself, so that loosening it cannot silently stop
    // every shape below from being caught.
    for (String reference : List.of("id", "ids", "receiver_id", "spaceId", "folderId", "space_pretty_name", "Space")) {
      // "space_pretty_name" and "Space" match only through the case-insensitive space branch, and
      // "receiver_id" only through the trailing _id branch.
      assertTrue(REFERENCE_SHAPED.matcher(reference).find(), reference);
    }
    for (String plain : List.of("message", "limit", "period_type")) {
      assertFalse(REFERENCE_SHAPED.matcher(plain).find(), plain);
    }
  }

  @Test
  void theOtherKudosToolsStayUndeclared() {
    List<SimpleToolDefinition> shipped = McpToolUtils.parseToolDefinitions(definitionsUrl());
    // Pinning the full shipped set forces every new Kudos tool to be classified as declared or
    // undeclared.
    assertEquals(Set.of("send_kudos", "cancel_kudos", "get_my_kudos_allowance",
                        "list_received_kudos", "list_sent_kudos", SEND_ON_ACTIVITY, LIST_ON_ACTIVITY),
                 shipped.stream().map(SimpleToolDefinition::getName).collect(Collectors.toSet()));

    // Only the two activity tools carry a declaration.
    shipped.stream()
           .filter(tool -> !Set.of(SEND_ON_ACTIVITY, LIST_ON_ACTIVITY).contains(tool.getName()))
           .forEach(tool -> assertNull(tool.getSpaceScope(), tool.getName()));
  }

  @Test
  void everyToolMethodHasItsDefinitionWithTheSameParameterNames() {
    // Each public method of KudosMcpTool, in snake_case, must have a
    // definition whose schema properties are its parameter names.
    Map<String, Method> methods = Arrays.stream(KudosMcpTool.class.getDeclaredMethods())
                                        .filter(method -> Modifier.isPublic(method.getModifiers()))
                                        .collect(Collectors.toMap(method -> snakeCase(method.getName()),
                                                                  method -> method));
    Map<String, SimpleToolDefinition> shipped = McpToolUtils.parseToolDefinitions(definitionsUrl())
                                                            .stream()
                                                            .collect(Collectors.toMap(SimpleToolDefinition::getName,
                                                                                      Function.identity()));

    // The comparison runs both ways: a method with no definition, or a definition with no method,
    // fails here.
    assertEquals(shipped.keySet(), methods.keySet());
    shipped.forEach((name, tool) -> {
      Method method = methods.get(name);
      // Parameter.getName yields the source names only when the class is compiled with parameter
      // names kept; otherwise it yields arg0, arg1 and so on, and every comparison below fails.
      Set<String> parameters = Arrays.stream(method.getParameters())
                                     .map(Parameter::getName)
                                     .map(KudosToolDefinitionSpaceScopeTest::snakeCase)
                                     .collect(Collectors.toSet());
      assertEquals(parameters, new LinkedHashSet<>(properties(tool).propertyNames()), name);
    });
  }

  @Test
  void shippedDeclarationsAreEnforcedUnderASpaceScope() {
    // Drives the shipped definitions through the enforcement service with a
    // mocked activity resolver: activity "7" lives in the asker's space 12,
    // activity "8" in another space.
    SpaceScopeResolver resolver = mock(SpaceScopeResolver.class);
    when(resolver.getName()).thenReturn(ACTIVITY);
    when(resolver.spaceOf("7")).thenReturn(12L);
    when(resolver.spaceOf("8")).thenReturn(99L);

    ObjectProvider<SpaceScopeResolver> provider = mock(ObjectProvider.class);
    // thenAnswer builds a fresh stream on every call. A stream can be consumed only once, so
    // thenReturn would hand an exhausted stream to any second orderedStream() call.
    when(provider.orderedStream()).thenAnswer(invocation -> Stream.of(resolver));
    McpToolSpaceScopeService service = new McpToolSpaceScopeService(provider);

    // The last argument, 12, is the asker's space. Activity "7" resolves into it; activity "8"
    // resolves to 99.
    ActingIdentity read = ActingIdentity.agent("agent-kudos", "KUDOS_ASSISTANT", Origin.MENTION, 12L);
    ActingIdentity proposal = ActingIdentity.agent("agent-kudos", "KUDOS_ASSISTANT", Origin.PROPOSAL, 12L);
    Map<String, SimpleToolDefinition> shipped = McpToolUtils.parseToolDefinitions(definitionsUrl())
                                                            .stream()
                                                            .collect(Collectors.toMap(SimpleToolDefinition::getName,
                                                                                      Function.identity()));
    SimpleToolDefinition sendOnActivity = shipped.get(SEND_ON_ACTIVITY);
    SimpleToolDefinition listOnActivity = shipped.get(LIST_ON_ACTIVITY);

    // The write's declared object is an activity: inside the asker's
    // space passes, outside is refused.
    String inSpace = "{\"activity_id\":\"7\",\"message\":\"Well done\"}";
    // Equality on the raw string pins that an accepted call passes its arguments through
    // unchanged, with no reordering or rewriting.
    assertEquals(inSpace, service.enforce(SEND_ON_ACTIVITY, sendOnActivity, inSpace, proposal));
    String elsewhere = "{\"activity_id\":\"8\",\"message\":\"Well done\"}";
    assertThrows(SpaceScopeRefusedException.class,
                 () -> service.enforce(SEND_ON_ACTIVITY, sendOnActivity, elsewhere, proposal));
    // An undeclared argument is refused, and the refusal names it.
    String withReceiver = "{\"activity_id\":\"7\",\"message\":\"Well done\",\"receiver_id\":\"someone\"}";
    SpaceScopeRefusedException refused = assertThrows(SpaceScopeRefusedException.class,
                                                      () -> service.enforce(SEND_ON_ACTIVITY, sendOnActivity,
                                                                            withReceiver, proposal));
    // The refusal must name the offending argument, not just reject the call.
    assertTrue(refused.getMessage().contains("receiver_id"), refused.getMessage());

    // The write is refused under a mention origin, even in-space.
    assertThrows(SpaceScopeRefusedException.class,
                 () -> service.enforce(SEND_ON_ACTIVITY, sendOnActivity, inSpace, read));
    // An undeclared space name beside an in-space activity is refused.
    String otherSpaceName = "{\"activity_id\":\"7\",\"message\":\"Well done\",\"space_pretty_name\":\"other\"}";
    // The extra space name is refused even though the activity itself resolves into space 12.
    assertThrows(SpaceScopeRefusedException.class,
                 () -> service.enforce(SEND_ON_ACTIVITY, sendOnActivity, otherSpaceName, proposal));

    // The read's declared object is an activity: same two verdicts.
    String listInSpace = "{\"activity_id\":\"7\"}";
    assertEquals(listInSpace, service.enforce(LIST_ON_ACTIVITY, listOnActivity, listInSpace, read));
    String listElsewhere = "{\"activity_id\":\"8\"}";
    assertThrows(SpaceScopeRefusedException.class,
                 () -> service.enforce(LIST_ON_ACTIVITY, listOnActivity, listElsewhere, read));
    // An id the resolver cannot place in a space is refused.
    String listComment = "{\"activity_id\":\"comment7\"}";
    // "comment7" is not stubbed, so the mock answers its default rather than space 12, and the
    // activity counts as outside the asker's space.
    assertThrows(SpaceScopeRefusedException.class,
                 () -> service.enforce(LIST_ON_ACTIVITY, listOnActivity, listComment, read));

    // Tools without a declaration are refused under a space scope.
    String profileKudos = "{\"receiver_type\":\"user\",\"receiver_id\":\"someone\",\"message\":\"Hi\"}";
    // With no declaration, refusal does not depend on the arguments.
    assertThrows(SpaceScopeRefusedException.class,
                 () -> service.enforce("send_kudos", shipped.get("send_kudos"), profileKudos, proposal));
    assertThrows(SpaceScopeRefusedException.class,
                 () -> service.enforce("cancel_kudos", shipped.get("cancel_kudos"), "{\"kudos_id\":3}", proposal));
  }

  /**
   * Converts a camelCase name to snake_case.
   */
  private static String snakeCase(String name) {
    // A lowercase letter or digit followed by an uppercase one gets an underscore. For example,
    // "getMyKudosAllowance" becomes "get_my_kudos_allowance" and "receiverId" becomes
    // "receiver_id". A run of capitals is not split: "HTMLPage" becomes "htmlpage".
    return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
  }

  private static JsonNode properties(SimpleToolDefinition tool) {
    // path never returns null, so a schema without "properties" yields an empty name set instead
    // of failing here.
    return MAPPER.readTree(tool.getInputSchema()).path("properties");
  }

  /**
   * Everything a declaration names: the space argument, the object
   * argument, the allowed arguments and the false-only arguments.
   */
  private static Set<String> acceptedArguments(SpaceScopeDeclaration scope) {
    Set<String> accepted = new LinkedHashSet<>();
    if (scope.getSpaceArg() != null) {
      accepted.add(scope.getSpaceArg());
    }
    if (scope.getObjectArg() != null) {
      accepted.add(scope.getObjectArg());
    }
    if (scope.getAllowedArgs() != null) {
      accepted.addAll(scope.getAllowedArgs());
    }
    if (scope.getFalseOnlyArgs() != null) {
      accepted.addAll(scope.getFalseOnlyArgs());
    }
    return accepted;
  }

  private URL definitionsUrl() {
    URL url = getClass().getClassLoader().getResource(DEFINITIONS);
    // A missing resource fails here with a clear assertion instead of a null URL reaching the
    // parser.
    assertNotNull(url);
    return url;
  }

  private Map<String, SimpleToolDefinition> declaredTools() {
    // Duplicate tool names in the definitions file make toMap throw.
    return McpToolUtils.parseToolDefinitions(definitionsUrl())
                       .stream()
                       .filter(tool -> tool.getSpaceScope() != null)
                       .collect(Collectors.toMap(SimpleToolDefinition::getName, Function.identity()));
  }

  /**
   * Every space-scoped write declares a space_role, read-only tools declare
   * none, space_admin demands the manager role, and the declared roles are
   * exactly {@link #SPACE_ROLES}.
   */
  @Test
  void spaceScopedWritesDeclareTheAskersSpaceRole() throws Exception {
    Map<String, String> roles = new HashMap<>();
    JsonNode definitions = MAPPER.readTree(definitionsUrl().openStream());
    // If "tools" is missing, the loop runs zero times and the empty map fails the final
    // comparison.
    for (JsonNode tool : definitions.path("tools")) {
      String name = tool.path("name").asString();
      JsonNode scope = tool.path("space_scope");
      if (!scope.isObject()) {
        continue;
      }
      // A tool with no readOnlyHint counts as a write and must declare a space_role.
      if (tool.path("annotations").path("readOnlyHint").asBoolean(false)) {
        assertFalse(scope.has("space_role"), name);
        continue;
      }
      assertTrue(scope.has("space_role"), name);
      roles.put(name, scope.path("space_role").asString());
      // space_admin is only checked for writes, since read-only tools skip this step earlier.
      if (scope.path("space_admin").asBoolean(false)) {
        assertEquals("manager", roles.get(name), name);
      }
    }
    // Exact equality means a new space-scoped write also needs its entry in SPACE_ROLES, and a
    // removed one needs its entry dropped.
    assertEquals(SPACE_ROLES, roles);
  }
}
