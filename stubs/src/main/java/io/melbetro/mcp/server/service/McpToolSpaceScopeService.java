// Stand-in for the MCP server's space scope check: keeps an agent that acts inside a space to that space.
package io.melbetro.mcp.server.service;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;

import io.melbetro.mcp.server.constant.Origin;
import io.melbetro.mcp.server.model.ActingIdentity;
import io.melbetro.mcp.server.model.SimpleToolDefinition;
import io.melbetro.mcp.server.model.SpaceScopeDeclaration;
import io.melbetro.mcp.server.model.SpaceScopeRefusedException;
import io.melbetro.mcp.server.plugin.SpaceScopeResolver;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.BooleanNode;
import tools.jackson.databind.json.JsonMapper;

public class McpToolSpaceScopeService {

  private static final JsonMapper MAPPER = JsonMapper.builder().build();

  private final ObjectProvider<SpaceScopeResolver> resolvers;

  public McpToolSpaceScopeService(ObjectProvider<SpaceScopeResolver> resolvers) {
    this.resolvers = resolvers;
  }

  public static boolean isReadTool(SimpleToolDefinition tool) {
    return tool.getAnnotations() != null && tool.getAnnotations().path("readOnlyHint").asBoolean(false);
  }

  public String enforce(String toolName, SimpleToolDefinition tool, String argumentsJson, ActingIdentity identity) {
    Long spaceId = identity.spaceId();
    if (spaceId == null) {
      return argumentsJson;
    }
    SpaceScopeDeclaration scope = tool.getSpaceScope();
    boolean write = !isReadTool(tool);
    if (scope == null || !scope.isWellFormedFor(write)) {
      throw refused(toolName, "it declares no well-formed space scope");
    }
    if (write && identity.origin() != Origin.PROPOSAL) {
      throw refused(toolName, "a write inside a space needs a proposal");
    }
    JsonNode arguments = MAPPER.readTree(argumentsJson);
    List<String> allowed = scope.getAllowedArgs() == null ? List.of() : scope.getAllowedArgs();
    List<String> falseOnly = scope.getFalseOnlyArgs() == null ? List.of() : scope.getFalseOnlyArgs();
    for (String name : arguments.propertyNames()) {
      if (falseOnly.contains(name) && !arguments.get(name).equals(BooleanNode.FALSE)) {
        throw refused(toolName, "the argument " + name + " may only be false");
      }
      if (!name.equals(scope.getSpaceArg()) && !name.equals(scope.getObjectArg()) && !allowed.contains(name)
          && !falseOnly.contains(name)) {
        throw refused(toolName, "the argument " + name + " is not declared");
      }
    }
    if (scope.isObjectKind()) {
      String objectId = arguments.path(scope.getObjectArg()).asString();
      SpaceScopeResolver resolver = resolvers.orderedStream()
                                             .filter(candidate -> candidate.getName().equals(scope.getResolver()))
                                             .findFirst()
                                             .orElse(null);
      if (resolver == null || !spaceId.equals(resolver.spaceOf(objectId))) {
        throw refused(toolName, "its " + scope.getObjectArg() + " is not in the agent's space");
      }
    } else if (!spaceId.toString().equals(arguments.path(scope.getSpaceArg()).asString())) {
      throw refused(toolName, "its " + scope.getSpaceArg() + " is not the agent's space");
    }
    return argumentsJson;
  }

  private static SpaceScopeRefusedException refused(String toolName, String reason) {
    return new SpaceScopeRefusedException(toolName + " is refused: " + reason);
  }
}
