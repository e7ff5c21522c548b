// Stand-in for the MCP server's resolver plug-in: places an object, by its id, in a space.
package io.melbetro.mcp.server.plugin;

public interface SpaceScopeResolver {

  String getName();

  Long spaceOf(String id);
}
