// Stand-in for the platform's service registry: the services added to it, and the base address that a setting gives.
package org.exoplatform.commons.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommonsUtils {

  private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

  public static <T> T getService(Class<T> type) {
    return type.cast(SERVICES.get(type));
  }

  public static <T> void addService(Class<T> type, T service) {
    SERVICES.put(type, service);
  }

  public static String getCurrentDomain() {
    return System.getProperty("exo.base.url", "http://localhost:8080");
  }
}
