// Stand-in for the MCP server's space_scope declaration of a tool: which arguments place a call in a space.
package io.melbetro.mcp.server.model;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class SpaceScopeDeclaration {

  private String kind;

  private String spaceArg;

  private String objectArg;

  private String resolver;

  private List<String> allowedArgs;

  private List<String> falseOnlyArgs;

  private boolean hexId;

  private boolean spaceAdmin;

  private String spaceRole;

  public boolean isObjectKind() {
    return "object".equals(kind);
  }

  public boolean isWellFormedFor(boolean write) {
    boolean shaped = isObjectKind() ? objectArg != null && resolver != null : "space".equals(kind) && spaceArg != null;
    return shaped && write == (spaceRole != null) && (!spaceAdmin || "manager".equals(spaceRole));
  }

  public String getSpaceArg() {
    return spaceArg;
  }

  public String getObjectArg() {
    return objectArg;
  }

  public String getResolver() {
    return resolver;
  }

  public List<String> getAllowedArgs() {
    return allowedArgs;
  }

  public List<String> getFalseOnlyArgs() {
    return falseOnlyArgs;
  }

  public boolean isHexId() {
    return hexId;
  }

  public boolean isSpaceAdmin() {
    return spaceAdmin;
  }
}
