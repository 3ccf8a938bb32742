/*
 * Tests ReminderSeries parsing and its occurrence arithmetic from one valid JSON series, with
 * series() swapping one text fragment to make each variant. Each bad-field case changes a single
 * value, so the JSONException can be pinned on that field. The occurrence test checks four things:
 * weekday filtering, the next-date lookup, that occurrence ids are stable across parses but differ
 * between dates, and that due times keep their local hour across a daylight-saving change.
 */
package net.obtebex.animsatici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class ReminderSeriesTest {
    private static final String SERIES = "{\"id\":\"6f1c2a3b-4d5e-4f60-8a7b-9c0d1e2f3a4b\",\"title\":\"Yürüyüş\","
            + "\"repeatIntervalMinutes\":5,\"weekdays\":[1,3],\"startDueAt\":\"2026-03-23T07:00:00Z\","
            + "\"timeZone\":\"Europe/Berlin\",\"throughDate\":\"2026-03-22\"}";

    private static ReminderSeries series(String replace, String with) throws JSONException {
        return ReminderSeries.parse(new JSONObject(SERIES.replace(replace, with)));
    }

    @Test
    public void parseRejectsBadFields() {
        // Per these cases, weekday 7 and an empty weekday list both fail, a blank title fails,
        // 1441 minutes is just past a day's 1440, and an unknown zone and a non-UUID id are
        // refused.
        assertThrows(JSONException.class, () -> series("[1,3]", "[7]"));
        assertThrows(JSONException.class, () -> series("[1,3]", "[]"));
        assertThrows(JSONException.class, () -> series("Yürüyüş", " "));
        assertThrows(JSONException.class, () -> series("\"repeatIntervalMinutes\":5", "\"repeatIntervalMinutes\":1441"));
        assertThrows(JSONException.class, () -> series("Europe/Berlin", "Mars/Base"));
        assertThrows(JSONException.class, () -> series("6f1c2a3b", "bad id"));
    }

    @Test
    public void occurrencesFollowWeekdaysIdsAndWallClock() throws JSONException {
        ReminderSeries walk = series("", "");
        LocalDate monday = LocalDate.of(2026, 3, 23);
        // The series runs on weekdays 1 and 3, so the Tuesday after Monday has no occurrence and
        // the next date after Monday is Wednesday.
        assertNull(walk.occurrence(monday.plusDays(1)));
        assertEquals(monday.plusDays(2), walk.nextAfter(monday));
        assertEquals(walk.occurrence(monday).id, series("", "").occurrence(monday).id);
        assertNotEquals(walk.occurrence(monday).id, walk.occurrence(monday.plusDays(2)).id);
        // Berlin moves to summer time on 29 March 2026; the reading stays at 08:00 local time.
        ReminderStore.Reminder after = walk.occurrence(LocalDate.of(2026, 3, 30));
        // startDueAt is 07:00 UTC, which is 08:00 in Berlin in winter; after the change the same
        // 08:00 is 06:00 UTC, so dueAt has to be built from local time, not by adding whole days
        // of milliseconds.
        assertEquals(LocalTime.of(8, 0), java.time.Instant.ofEpochMilli(after.dueAt)
                .atZone(ZoneId.of("Europe/Berlin")).toLocalTime());
        assertEquals(LocalTime.of(8, 0), java.time.Instant.ofEpochMilli(walk.occurrence(monday).dueAt)
                .atZone(ZoneId.of("Europe/Berlin")).toLocalTime());
    }
}
