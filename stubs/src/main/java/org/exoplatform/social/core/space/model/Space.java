// Stand-in for the platform's space: its id, names and managers.
package org.exoplatform.social.core.space.model;

import java.util.List;

public record Space(long id, String prettyName, String displayName, List<String> managers) {
}
