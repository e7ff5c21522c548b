package io.melbetro.kudos.mcp;

import java.util.List;

import org.exoplatform.services.security.ConversationState;

import io.melbetro.kudos.service.Kudos;
import io.melbetro.kudos.service.KudosService;

/**
 * The Kudos actions offered to AI agents as MCP tools, each for the current
 * user: every public method is the tool of ai-tool-definitions.json whose
 * name and properties are its name and parameters in snake_case.
 */
public class KudosMcpTool {

  private final KudosService kudosService;

  public KudosMcpTool(KudosService kudosService) {
    this.kudosService = kudosService;
  }

  /**
   * Sends a kudos to a user or a space, and returns it.
   */
  public Kudos sendKudos(String receiverType, String receiverId, String message) {
    return kudosService.sendKudos(currentUser(), receiverType, receiverId, message);
  }

  /**
   * Takes back a kudos that the current user sent, and returns it.
   */
  public Kudos cancelKudos(long kudosId) {
    return kudosService.cancelKudos(currentUser(), kudosId);
  }

  /**
   * Returns how many kudos the current user may still send this month.
   */
  public int getMyKudosAllowance() {
    return kudosService.getRemainingAllowance(currentUser());
  }

  /**
   * Returns the kudos that the current user received, newest first.
   */
  public List<Kudos> listReceivedKudos(int limit) {
    return kudosService.getReceivedKudos(currentUser(), limit);
  }

  /**
   * Returns the kudos that the current user sent, newest first.
   */
  public List<Kudos> listSentKudos(int limit) {
    return kudosService.getSentKudos(currentUser(), limit);
  }

  /**
   * Sends a kudos to the poster of an activity, and returns it.
   */
  public Kudos sendKudosOnActivity(String activityId, String message) {
    return kudosService.sendKudosOnActivity(currentUser(), activityId, message);
  }

  /**
   * Returns the kudos sent on an activity, newest first.
   */
  public List<Kudos> listKudosOnActivity(String activityId) {
    return kudosService.getKudosOnActivity(activityId);
  }

  private static String currentUser() {
    return ConversationState.getCurrent().getIdentity().getUserId();
  }
}
