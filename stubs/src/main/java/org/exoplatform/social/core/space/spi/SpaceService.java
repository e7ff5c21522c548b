// Stand-in for the platform's space store: the spaces saved in it, by id.
package org.exoplatform.social.core.space.spi;

import java.util.HashMap;
import java.util.Map;

import org.exoplatform.social.core.space.model.Space;

public class SpaceService {

  private final Map<Long, Space> spaces = new HashMap<>();

  public void saveSpace(Space space) {
    spaces.put(space.id(), space);
  }

  public Space getSpaceById(long spaceId) {
    return spaces.get(spaceId);
  }
}
