/*
 * Exercises ReminderStore against Robolectric's application context, feeding it sync payloads
 * built from JSON text. The cases cover validation on sync, how a completion survives or drops as
 * later syncs change a reminder's dueAt, and the undo window after a completed reminder
 * disappears. They also cover the outbox of voice-created reminders that only an acknowledgement
 * clears, and how a synced series becomes upcoming items relative to the shadow clock. Store state
 * carries over between calls within a test, so the order of steps in each test matters.
 */
package net.obtebex.animsatici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReminderStoreTest {
    private static final String ID = "6f1c2a3b-4d5e-4f60-8a7b-9c0d1e2f3a4b";
    private final Application app = RuntimeEnvironment.getApplication();

    private void sync(String reminders) throws JSONException {
        // Every payload uses the same account id, which complete() also receives.
        ReminderStore.sync(app, new JSONObject("{\"accountId\":\"ayse\",\"reminders\":[" + reminders + "]}"));
    }

    private static String reminder(String id, String title, long dueAt) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"dueAt\":" + dueAt + ",\"revision\":1}";
    }

    private int completions() throws JSONException {
        return ReminderStore.completions(app).getJSONArray("completions").length();
    }

    @Test
    public void syncRejectsBadIdsTitlesIntegersAndDuplicates() throws JSONException {
        // Per these cases sync throws on an id that isn't a UUID, an empty title, a dueAt of 0,
        // the same id twice in one list, and an account id containing a space.
        assertThrows(JSONException.class, () -> sync(reminder("not-a-uuid", "Su iç", 60_000)));
        assertThrows(JSONException.class, () -> sync(reminder(ID, "", 60_000)));
        assertThrows(JSONException.class, () -> sync(reminder(ID, "Su iç", 0)));
        assertThrows(JSONException.class, () -> sync(reminder(ID, "Su iç", 60_000) + "," + reminder(ID, "Su iç", 90_000)));
        assertThrows(JSONException.class, () -> ReminderStore.sync(app,
                new JSONObject("{\"accountId\":\"a b\",\"reminders\":[]}")));
    }

    @Test
    public void completionStaysOnlyWhileDueAtMatchesAndUndoExpires() throws JSONException {
        sync(reminder(ID, "Su iç", 60_000));
        assertTrue(ReminderStore.complete(app, "ayse", ID, 60_000));
        assertEquals(1, completions());
        // Re-syncing with the same dueAt keeps the completion, while moving dueAt from 60 000 to
        // 90 000 drops it, so a completion is tied to the id and dueAt pair, not to the id alone.
        sync(reminder(ID, "Su iç", 60_000));
        assertEquals(1, completions());
        sync(reminder(ID, "Su iç", 90_000));
        assertEquals(0, completions());

        // A sync that drops the completed reminder leaves 30 s to undo it.
        assertTrue(ReminderStore.complete(app, "ayse", ID, 90_000));
        sync("");
        // Undo succeeds right after the reminder left the list; the complete call that follows
        // sets up the same case again for the expiry check.
        assertTrue(ReminderStore.undoCompletion(app, ID, 90_000));
        assertTrue(ReminderStore.complete(app, "ayse", ID, 90_000));
        sync("");
        // Idling the main looper for 31 s runs past the 30 s window, so the undo that follows
        // returns false; the expiry is driven through the main looper's shadow clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(ReminderStore.undoCompletion(app, ID, 90_000));
    }

    @Test
    public void voiceCreateStaysInOutboxUntilAcknowledged() throws JSONException {
        sync("");
        // The current shadow time in Istanbul's zone is the reference point the conversation uses
        // to resolve the spoken date.
        java.time.ZonedDateTime now = java.time.Instant.ofEpochMilli(
                org.robolectric.shadows.ShadowSystem.currentTimeMillis()).atZone(java.time.ZoneId.of("Europe/Istanbul"));
        LockedReminderCommand.Conversation talk = new LockedReminderCommand.Conversation();
        talk.accept("yarın saat dokuzda ilaç al", now);
        // The second accept, the confirmation, returns the confirmed command that createFromVoice
        // stores; the id it returns is then expected first in the outbox.
        String id = ReminderStore.createFromVoice(app, "ayse", talk.accept("evet", now).confirmed);
        assertEquals(id, ReminderStore.voiceCreates(app).getJSONArray("reminders").getJSONObject(0).getString("id"));
        // A plain sync without acknowledgedCreates leaves the voice-created reminder queued.
        sync("");
        assertEquals(1, ReminderStore.voiceCreates(app).getJSONArray("reminders").length());
        ReminderStore.sync(app, new JSONObject("{\"accountId\":\"ayse\",\"reminders\":[],\"acknowledgedCreates\":[\"" + id + "\"]}"));
        assertEquals(0, ReminderStore.voiceCreates(app).getJSONArray("reminders").length());
    }

    @Test
    public void syncKeepsTheSeriesNextOccurrenceAheadOfNow() throws JSONException {
        // Mondays and Wednesdays at 08:00 UTC from Monday 5 January 1970, the clock's first week.
        String series = "{\"accountId\":\"ayse\",\"reminders\":[],\"series\":[{\"id\":\"" + ID + "\","
                + "\"title\":\"Yürüyüş\",\"repeatIntervalMinutes\":5,\"weekdays\":[1,3],"
                + "\"startDueAt\":\"1970-01-05T08:00:00Z\",\"timeZone\":\"UTC\",\"throughDate\":\"1970-01-04\"}]}";
        // The epoch fell on a Thursday, so 4 days and 8 hours after it is the first Monday at
        // 08:00 UTC.
        long monday = Duration.ofDays(4).plusHours(8).toMillis();
        ReminderStore.sync(app, new JSONObject(series));
        // The shadow clock starts before that Monday, so only Monday's occurrence is listed as the
        // one ahead of now.
        JSONArray items = ReminderStore.playbackProgress(app, null).getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals(monday, items.getJSONObject(0).getLong("dueAt"));

        // Advances the looper to one millisecond past Monday's due time; on the next sync Monday
        // is no longer ahead, so Wednesday, two days later, joins it as the second item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                monday + 1 - org.robolectric.shadows.ShadowSystem.currentTimeMillis()));
        ReminderStore.sync(app, new JSONObject(series));
        items = ReminderStore.playbackProgress(app, null).getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals(monday + Duration.ofDays(2).toMillis(), items.getJSONObject(1).getLong("dueAt"));
    }
}
