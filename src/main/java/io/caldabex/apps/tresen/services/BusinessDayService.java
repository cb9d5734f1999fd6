/*
 * Defines the business day in the Europe/Berlin zone and converts a date into its span of
 * instants.
 */
package io.caldabex.apps.tresen.services;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.springframework.stereotype.Service;

@Service
public class BusinessDayService {
  public static final ZoneId ZONE = ZoneId.of("Europe/Berlin");

  public LocalDate today() {
    return LocalDate.now(ZONE);
  }

  public Range range(LocalDate day) {
    var businessDay = day == null ? today() : day;
    // from is local midnight and to is the next local midnight; a null day means today, and days
    // with a clock change span 23 or 25 hours.
    return new Range(businessDay, businessDay.atStartOfDay(ZONE).toInstant(), businessDay.plusDays(1).atStartOfDay(ZONE).toInstant());
  }

  public record Range(LocalDate day, Instant from, Instant to) {
  }
}
