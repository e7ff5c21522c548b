// Stand-in for the MCP server's origin of an agent's call: how the agent was asked to act.
package io.melbetro.mcp.server.constant;

public enum Origin {
  MENTION, PROPOSAL
}
