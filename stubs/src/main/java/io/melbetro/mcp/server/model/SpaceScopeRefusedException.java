// Stand-in for the MCP server's space scope refusal: a call refused outside an agent's space.
package io.melbetro.mcp.server.model;

public class SpaceScopeRefusedException extends RuntimeException {

  public SpaceScopeRefusedException(String message) {
    super(message);
  }
}
