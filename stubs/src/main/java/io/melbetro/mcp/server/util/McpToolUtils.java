// Stand-in for the MCP server's tool utilities: reads a definitions file of the form {"tools": [...]}.
package io.melbetro.mcp.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import io.melbetro.mcp.server.model.SimpleToolDefinition;
import io.melbetro.mcp.server.model.SpaceScopeDeclaration;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.PropertyNamingStrategies;
import tools.jackson.databind.json.JsonMapper;

public class McpToolUtils {

  private static final JsonMapper MAPPER = JsonMapper.builder().propertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE).build();

  public static List<SimpleToolDefinition> parseToolDefinitions(URL url) {
    List<SimpleToolDefinition> tools = new ArrayList<>();
    try (InputStream input = url.openStream()) {
      for (JsonNode tool : MAPPER.readTree(input).path("tools")) {
        JsonNode scope = tool.get("space_scope");
        tools.add(new SimpleToolDefinition(tool.path("name").asString(),
                                           tool.path("inputSchema").toString(),
                                           tool.get("annotations"),
                                           tool.path("require_approval").asBoolean(false),
                                           scope == null ? null : MAPPER.treeToValue(scope, SpaceScopeDeclaration.class)));
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return tools;
  }
}
