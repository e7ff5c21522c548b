// Stand-in for the platform's built message: its receiver, subject and body.
package org.exoplatform.commons.api.notification.model;

public record MessageInfo(String to, String subject, String body) {
}
