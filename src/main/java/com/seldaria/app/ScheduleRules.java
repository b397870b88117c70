/*
 * Pure helpers for job status rules: active and terminal statuses, the id format, strict UTC
 * millisecond timestamps, snooze times, and the transition table for user actions.
 */
package com.seldaria.app;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public final class ScheduleRules {
  public static final Set<String> STATES = new HashSet<>(Arrays.asList(
    "draft", "scheduled", "ready", "opened", "published", "postponed", "cancelled", "failed"));

  public static boolean active(String status) { return status.equals("scheduled") || status.equals("postponed"); }
  public static boolean terminal(String status) { return status.equals("published") || status.equals("cancelled"); }
  /**
   * Accepts 8 to 100 ASCII letters, digits or hyphens. Null is rejected.
   */
  public static boolean validId(String value) { return value != null && value.matches("[a-zA-Z0-9-]{8,100}"); }

  /**
   * Builds a new formatter on each call, so no mutable SimpleDateFormat is shared. Non-lenient
   * parsing rejects values the regex lets through, such as month 13.
   */
  private static SimpleDateFormat format() {
    SimpleDateFormat value = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    value.setTimeZone(TimeZone.getTimeZone("UTC")); value.setLenient(false);
    return value;
  }

  /**
   * Only the exact Z-suffixed form with three fraction digits passes. Offsets and missing
   * milliseconds fail with the same message as unparseable values.
   */
  public static long epoch(String timestamp) {
    if (timestamp == null || !timestamp.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z"))
      throw new IllegalArgumentException("Fecha inválida.");
    try { return format().parse(timestamp).getTime(); }
    catch (ParseException error) { throw new IllegalArgumentException("Fecha inválida."); }
  }

  public static String iso(long epochMillis) { return format().format(new Date(epochMillis)); }

  /**
   * Example: 30 minutes returns nowMillis + 1,800,000. Any value other than 10, 30 or 60 throws.
   */
  public static long snooze(int minutes, long nowMillis) {
    if (minutes != 10 && minutes != 30 && minutes != 60)
      throw new IllegalArgumentException("Elige 10, 30 o 60 minutos.");
    return nowMillis + minutes * 60_000L;
  }

  /**
   * A terminal status rejects every action. published and not-published require opened, and
   * not-published sends the job back to ready. ready requires scheduled or postponed. All other
   * known actions apply from any non-terminal status.
   */
  public static String next(String status, String action) {
    if (terminal(status)) throw new IllegalStateException("Esta programación ya terminó.");
    switch (action) {
      case "opened": return "opened";
      case "published": if (!status.equals("opened")) throw new IllegalStateException("Abre el Estado y confirma después de publicarlo.");
        return "published";
      case "not-published": if (!status.equals("opened")) throw new IllegalStateException("La publicación no está abierta.");
        return "ready";
      case "ready": if (!active(status)) throw new IllegalStateException("La publicación no está programada.");
        return "ready";
      case "postponed": return "postponed";
      case "rescheduled": return "scheduled";
      case "cancelled": return "cancelled";
      case "failed": return "failed";
      default: throw new IllegalArgumentException("Acción no disponible.");
    }
  }
}
