// Stand-in for the MCP server's tool definition: one tool as the definitions file declares it.
package io.melbetro.mcp.server.model;

import tools.jackson.databind.JsonNode;

public class SimpleToolDefinition {

  private final String name;

  private final String inputSchema;

  private final JsonNode annotations;

  private final boolean requireApproval;

  private final SpaceScopeDeclaration spaceScope;

  public SimpleToolDefinition(String name, String inputSchema, JsonNode annotations,
                              boolean requireApproval, SpaceScopeDeclaration spaceScope) {
    this.name = name;
    this.inputSchema = inputSchema;
    this.annotations = annotations;
    this.requireApproval = requireApproval;
    this.spaceScope = spaceScope;
  }

  public String getName() {
    return name;
  }

  public String getInputSchema() {
    return inputSchema;
  }

  public JsonNode getAnnotations() {
    return annotations;
  }

  public boolean isRequireApproval() {
    return requireApproval;
  }

  public SpaceScopeDeclaration getSpaceScope() {
    return spaceScope;
  }
}
