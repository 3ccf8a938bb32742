/*
 * Describes a recurring reminder as a set of weekdays, a zoned start time and a date after which
 * occurrences begin, and builds it from JSON or as a default daily series. It writes the same
 * fields back to JSON and projects single dated occurrences as ReminderStore.Reminder values.
 * Weekday bits use 0 for Sunday through 6 for Saturday.
 */
package net.obtebex.animsatici;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A local daily/weekly projection of one recurring-reminder record.
 *
 * <p>Every materialized occurrence gets a deterministic ID derived from the
 * series ID and the occurrence date.
 */
final class ReminderSeries {
    final String id;
    final String title;
    final ZonedDateTime anchor;
    /**
     * Seven-bit weekday mask; both factory paths guarantee at least one bit is set.
     */
    final int dayMask;
    final int repeatIntervalMinutes;
    final Integer repeatCount;
    /**
     * Occurrences are produced only for dates strictly after this one.
     */
    final LocalDate through;

    private ReminderSeries(
            final String id,
            final String title,
            final ZonedDateTime anchor,
            final int dayMask,
            final int repeatIntervalMinutes,
            final Integer repeatCount,
            final LocalDate through
    ) {
        this.id = id;
        this.title = title;
        this.anchor = anchor;
        this.dayMask = dayMask;
        this.repeatIntervalMinutes = repeatIntervalMinutes;
        this.repeatCount = repeatCount;
        this.through = through;
    }

    /**
     * Every weekday, interval 1, no count; setting through to the day before the anchor makes the
     * anchor date itself the first occurrence.
     */
    static ReminderSeries daily(
            final String id,
            final String title,
            final long dueAt,
            final ZoneId zone
    ) {
        final var anchor = Instant.ofEpochMilli(dueAt).atZone(zone);
        return new ReminderSeries(
                id,
                title,
                anchor,
                0b1111111,
                1,
                null,
                anchor.toLocalDate().minusDays(1)
        );
    }

    /**
     * Title is trimmed before its checks. Interval must be 1..1440, count null or 1..100, and
     * weekdays Integers 0..6, where duplicates fold into one bit. Bad instants, zones or dates
     * become JSONException.
     */
    static ReminderSeries parse(final JSONObject item) throws JSONException {
        final var id = ReminderStore.parseId(item);
        final var title = item.getString("title").trim();
        final var interval = (int) ReminderStore.integer(item, "repeatIntervalMinutes", 1, 1440);
        final var count = item.isNull("repeatCount")
                ? null
                : (int) ReminderStore.integer(item, "repeatCount", 1, 100);
        final var weekdays = item.getJSONArray("weekdays");
        int dayMask = 0;
        for (int index = 0; index < weekdays.length(); index++) {
            final var day = weekdays.get(index);
            if (!(day instanceof Integer) || (Integer) day < 0 || (Integer) day > 6) {
                throw new JSONException("Invalid weekday");
            }
            // For example, weekdays [1,3,5] give 2+8+32 = 42.
            dayMask |= 1 << (int) day;
        }
        if (dayMask == 0 || title.isEmpty() || title.length() > 1000) {
            throw new JSONException("Invalid reminder series");
        }
        try {
            final var anchor = Instant.parse(item.getString("startDueAt"))
                    .atZone(ZoneId.of(item.getString("timeZone")));
            final var through = LocalDate.parse(item.getString("throughDate"));
            if (anchor.toLocalDate().toEpochDay() < 0
                    || through.getYear() < 1970
                    || through.getYear() > 9999) {
                throw new JSONException("Invalid series date");
            }
            return new ReminderSeries(
                    id, title, anchor, dayMask, interval, count, through);
        } catch (final DateTimeException exception) {
            throw new JSONException("Invalid series date");
        }
    }

    /**
     * The anchor is stored as an instant plus the zone id, which parse reassembles. A null count
     * is written as JSONObject.NULL so parse's isNull check reads it back as null.
     */
    JSONObject toJson() throws JSONException {
        return recurrenceJson()
                .put("id", id)
                .put("title", title)
                .put("startDueAt", anchor.toInstant().toString())
                .put("throughDate", through.toString())
                .put("repeatIntervalMinutes", repeatIntervalMinutes)
                .put("repeatCount", repeatCount == null ? JSONObject.NULL : repeatCount);
    }

    JSONObject recurrenceJson() throws JSONException {
        final var weekdays = new JSONArray();
        for (int day = 0; day < 7; day++) {
            if ((dayMask & (1 << day)) != 0) {
                weekdays.put(day);
            }
        }
        return new JSONObject()
                .put("weekdays", weekdays)
                .put("timeZone", anchor.getZone().getId());
    }

    /**
     * Starts the day after completed, clamps to the anchor date and steps to the next scheduled
     * weekday; the nonzero mask ends the loop within seven days. For example, a completed Monday
     * with a Monday/Wednesday mask gives Wednesday. through is not checked here.
     */
    LocalDate nextAfter(final LocalDate completed) {
        var date = completed.plusDays(1);
        if (date.isBefore(anchor.toLocalDate())) {
            date = anchor.toLocalDate();
        }
        while (!isScheduled(date)) {
            date = date.plusDays(1);
        }
        return date;
    }

    ReminderStore.Reminder occurrence(final LocalDate date) {
        if (!date.isAfter(through)
                || date.isBefore(anchor.toLocalDate())
                || date.getYear() > 9999
                || !isScheduled(date)) {
            return null;
        }
        // The anchor date uses the exact anchor instant; later dates reuse the anchor's local time
        // in its zone, so the wall-clock time stays fixed across offset changes.
        final long dueAt = date.equals(anchor.toLocalDate())
                ? anchor.toInstant().toEpochMilli()
                : date.atTime(anchor.toLocalTime())
                .atZone(anchor.getZone())
                .toInstant()
                .toEpochMilli();
        if (dueAt <= 0 || dueAt > ReminderStore.MAX_DATE) {
            return null;
        }
        // The series id needs at least 24 characters after hyphens are removed, or substring
        // throws. The epoch day becomes eight hex digits, so day 19723 gives 00004d0b, and the 32
        // digits are regrouped as 8-4-4-4-12.
        final var hex = id.replace("-", "").substring(0, 24)
                + String.format(Locale.ROOT, "%08x", date.toEpochDay());
        final var occurrenceId = hex.substring(0, 8) + "-"
                + hex.substring(8, 12) + "-"
                + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-"
                + hex.substring(20);
        return new ReminderStore.Reminder(
                occurrenceId,
                title,
                dueAt,
                1L,
                repeatIntervalMinutes,
                repeatCount,
                id,
                date
        );
    }

    /**
     * getValue runs from Monday=1 to Sunday=7, and % 7 maps Sunday to bit 0.
     */
    private boolean isScheduled(final LocalDate date) {
        return (dayMask & (1 << (date.getDayOfWeek().getValue() % 7))) != 0;
    }
}
