package io.melbetro.kudos.service;

import java.time.LocalDateTime;

/**
 * A kudos: a short thanks that a user sends to a user, to a space, or on an
 * activity to its poster.
 */
public record Kudos(long id, String sender, String receiverType, String receiverId, String message, String activityId,
                    LocalDateTime date) {
}
