// Stand-in for the platform's conversation state: who the current user of this thread is.
package org.exoplatform.services.security;

public class ConversationState {

  private static final ThreadLocal<ConversationState> CURRENT = new ThreadLocal<>();

  private final Identity identity;

  public ConversationState(Identity identity) {
    this.identity = identity;
  }

  public static ConversationState getCurrent() {
    return CURRENT.get();
  }

  public static void setCurrent(ConversationState state) {
    CURRENT.set(state);
  }

  public Identity getIdentity() {
    return identity;
  }
}
