package io.melbetro.kudos.service;

import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.exoplatform.commons.api.notification.model.NotificationInfo;
import org.exoplatform.commons.api.notification.service.NotificationService;
import org.exoplatform.commons.utils.CommonsUtils;
import org.exoplatform.social.core.activity.model.ExoSocialActivity;
import org.exoplatform.social.core.space.model.Space;
import org.exoplatform.social.core.space.spi.SpaceService;
import org.exoplatform.social.notification.Utils;
import org.exoplatform.social.notification.plugin.SocialNotificationUtils;

import io.melbetro.kudos.notification.provider.MailTemplateProvider;

/**
 * Keeps the kudos in memory and holds their rules: a sender has a number of
 * kudos a calendar month, a kudos goes to a known user, space or activity,
 * and only its sender takes it back. Each kudos sent is notified to its
 * receiver, or to the managers of the receiving space.
 */
public class KudosService {

  /** The receiver type of a kudos to a user. */
  public static final String USER = "user";

  /** The receiver type of a kudos to a space. */
  public static final String SPACE = "space";

  /** The identity provider of the platform's users. */
  public static final String USER_PROVIDER = "organization";

  // newest first
  private final List<Kudos> kudos = new ArrayList<>();

  private final int monthlyAllowance;

  private long lastId;

  /**
   * @param monthlyAllowance how many kudos a user may send a calendar month
   */
  public KudosService(int monthlyAllowance) {
    this.monthlyAllowance = monthlyAllowance;
  }

  /**
   * Sends a kudos to a user, by user name, or to a space, by id.
   */
  public synchronized Kudos sendKudos(String sender, String receiverType, String receiverId, String message) {
    boolean known = USER.equals(receiverType) ? Utils.getIdentityManager().getOrCreateIdentity(USER_PROVIDER, receiverId) != null
                                              : SPACE.equals(receiverType) && space(receiverId) != null;
    if (!known) {
      throw new IllegalArgumentException("Unknown receiver: " + receiverType + " " + receiverId);
    }
    return save(sender, receiverType, receiverId, message, null);
  }

  /**
   * Sends a kudos on an activity, a post or a comment, to its poster.
   */
  public synchronized Kudos sendKudosOnActivity(String sender, String activityId, String message) {
    ExoSocialActivity activity = Utils.getActivityManager().getActivity(activityId);
    if (activity == null) {
      throw new IllegalArgumentException("Unknown activity: " + activityId);
    }
    return save(sender, USER, activity.getPosterId(), message, activityId);
  }

  /**
   * Takes back a kudos, which only its sender may do, and gives it back to
   * the sender's allowance.
   */
  public synchronized Kudos cancelKudos(String user, long kudosId) {
    Kudos cancelled = kudos.stream()
                           .filter(sent -> sent.id() == kudosId)
                           .findFirst()
                           .orElseThrow(() -> new IllegalArgumentException("Unknown kudos: " + kudosId));
    if (!cancelled.sender().equals(user)) {
      throw new IllegalStateException("Only the sender may cancel kudos " + kudosId);
    }
    kudos.remove(cancelled);
    return cancelled;
  }

  /**
   * Returns how many kudos the user may still send this month.
   */
  public synchronized int getRemainingAllowance(String user) {
    YearMonth month = YearMonth.now();
    return monthlyAllowance - (int) kudos.stream()
                                         .filter(sent -> sent.sender().equals(user) && YearMonth.from(sent.date()).equals(month))
                                         .count();
  }

  /**
   * Returns the kudos that the user received, newest first, at most limit.
   */
  public synchronized List<Kudos> getReceivedKudos(String user, int limit) {
    return newest(sent -> USER.equals(sent.receiverType()) && sent.receiverId().equals(user), limit);
  }

  /**
   * Returns the kudos that the user sent, newest first, at most limit.
   */
  public synchronized List<Kudos> getSentKudos(String user, int limit) {
    return newest(sent -> sent.sender().equals(user), limit);
  }

  /**
   * Returns the kudos sent on an activity, newest first.
   */
  public synchronized List<Kudos> getKudosOnActivity(String activityId) {
    return newest(sent -> activityId.equals(sent.activityId()), Integer.MAX_VALUE);
  }

  private Kudos save(String sender, String receiverType, String receiverId, String message, String activityId) {
    if (getRemainingAllowance(sender) <= 0) {
      throw new IllegalStateException(sender + " has no kudos left this month");
    }
    Kudos sent = new Kudos(++lastId, sender, receiverType, receiverId, message, activityId, LocalDateTime.now());
    kudos.add(0, sent);
    boolean toSpace = SPACE.equals(receiverType);
    for (String receiver : toSpace ? space(receiverId).managers() : List.of(receiverId)) {
      NotificationInfo notification = NotificationInfo.instance().setTo(receiver).key(MailTemplateProvider.KUDOS_RECEIVER_PLUGIN);
      notification.with("SENDER_ID", sender).with("KUDOS_MESSAGE", message).with(SocialNotificationUtils.ACTIVITY_ID.getKey(), activityId);
      CommonsUtils.getService(NotificationService.class).send(notification.with("SPACE_ID", toSpace ? receiverId : null));
    }
    return sent;
  }

  private static Space space(String spaceId) {
    return CommonsUtils.getService(SpaceService.class).getSpaceById(Long.parseLong(spaceId));
  }

  private List<Kudos> newest(Predicate<Kudos> filter, int limit) {
    return kudos.stream().filter(filter).limit(limit).toList();
  }
}
