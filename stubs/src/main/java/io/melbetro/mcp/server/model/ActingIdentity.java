// Stand-in for the MCP server's identity of a caller: an agent acting in a space, or not.
package io.melbetro.mcp.server.model;

import io.melbetro.mcp.server.constant.Origin;

public record ActingIdentity(String name, String type, Origin origin, Long spaceId) {

  public static ActingIdentity agent(String name, String type, Origin origin, Long spaceId) {
    return new ActingIdentity(name, type, origin, spaceId);
  }
}
