/*
 * Keeps one account's reminders, generated daily series, completion marks, reading progress, undo
 * entries and voice-created items as a single JSON snapshot in private SharedPreferences, and
 * keeps one exact alarm set for the earliest reading still owed. Each operation reads the stored
 * snapshot, changes an in-memory Snapshot, commits it back, then calls reschedule and the matching
 * listener broadcasts. sync merges incoming data with the stored state, carrying over voice
 * creations that the incoming data has not acknowledged, newer one-off revisions, completions,
 * playback and undo entries. Voice-created items are also mirrored under a per-account outbox key
 * so that they survive a switch to another account and back. The four listener Runnables are
 * static fields shared by all callers, so a later registration replaces an earlier one.
 */
package net.obtebex.animsatici;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor below stops instances from being made.
 */
final class ReminderStore {
    static final String ACTION_DUE = "net.obtebex.animsatici.DUE";
    static final String ACTION_COMPLETE = "net.obtebex.animsatici.COMPLETE";
    static final String EXTRA_ACCOUNT = "accountId";
    /**
     * Upper bound, in epoch milliseconds, accepted for due times, read times, retry times and undo
     * expiry.
     */
    static final long MAX_DATE = 253402300799999L;
    static final String EXTRA_ID = "id";
    static final String EXTRA_DUE = "dueAt";
    /**
     * Cap on reminders from incoming data; stored snapshots may exceed it by MAX_VOICE_CREATES to
     * hold pending voice items.
     */
    private static final int MAX_REMINDERS = 5_000;
    private static final int MAX_SERIES = 500;
    /**
     * Cap on pending voice one-offs plus voice series together, and on how many entries of each
     * voice list are read back.
     */
    private static final int MAX_VOICE_CREATES = 256;
    /**
     * Delay before a failed or postponed reading is tried again; lastPlayed subtracts it to
     * recover the moment of failure.
     */
    private static final long ERROR_RETRY_MILLIS = 60_000L;
    /**
     * How long a completion can be undone after complete records it.
     */
    private static final long UNDO_HISTORY_MILLIS = 30_000;
    private static final String PREF_FILE = "scheduled_reminders";
    private static final String SNAPSHOT = "snapshot";
    /**
     * Followed by the account ID to form that account's outbox key, so outboxes for different
     * accounts coexist in one preferences file.
     */
    private static final String VOICE_OUTBOX_PREFIX = "voice_outbox.";
    /**
     * Each listener is invoked synchronously on the caller's thread by the broadcast methods, and
     * is skipped when null.
     */
    private static Runnable completionListener;
    private static Runnable voiceCreatesListener;
    private static Runnable schedulingListener;
    private static Runnable playbackListener;

    private ReminderStore() {
    }

    /**
     * Accepts the 8-4-4-4-12 hex UUID layout in either case, with no check on version bits; null
     * is rejected.
     */
    static boolean validId(String value) {
        return value != null && value.matches("[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");
    }

    /**
     * Lowercases the ID so map keys match no matter how the input cased it; getString throws when
     * the key is missing.
     */
    static String parseId(JSONObject object) throws JSONException {
        String value = object.getString("id");
        if (!validId(value)) throw new JSONException("Invalid reminder ID");
        return value.toLowerCase(Locale.ROOT);
    }

    /**
     * Rejects values that are not JSON numbers, including numeric strings, and fractions: 1.5
     * gives longValue 1 but doubleValue 1.5, so it throws. Both bounds are inclusive.
     */
    static long integer(JSONObject object, String name, long minimum, long maximum)
            throws JSONException {
        Object value = object.get(name);
        if (!(value instanceof Number)) throw new JSONException("Invalid integer");
        Number number = (Number) value;
        long result = number.longValue();
        if (result < minimum || result > maximum || number.doubleValue() != result)
            throw new JSONException("Invalid integer");
        return result;
    }

    /**
     * When stored is true the item may carry series fields; for incoming data those fields are
     * ignored and a plain one-off results.
     */
    private static Reminder parseReminder(JSONObject item, boolean stored)
            throws JSONException {
        String id = parseId(item);
        String title = item.getString("title").trim();
        // The length is checked after trimming, so the stored title never has surrounding
        // whitespace.
        if (title.isEmpty() || title.length() > 1_000)
            throw new JSONException("Invalid reminder title");
        long due = integer(item, "dueAt", 1, MAX_DATE);
        // The revision ceiling is 2^53 − 1.
        long revision = integer(item, "revision", 0, 9_007_199_254_740_991L);
        // A missing interval defaults to one minute; isNull is also true for an absent key, so a
        // missing repeatCount means unlimited readings.
        int intervalMinutes = item.has("repeatIntervalMinutes")
                ? (int) integer(item, "repeatIntervalMinutes", 1, 1_440) : 1;
        Integer repeatCount = item.isNull("repeatCount")
                ? null : (int) integer(item, "repeatCount", 1, 100);
        if (stored && item.has("generatedSeriesId")) {
            String seriesId = item.getString("generatedSeriesId");
            if (!validId(seriesId))
                throw new JSONException("Invalid generated reminder series");
            try {
                return new Reminder(id, title, due, revision, intervalMinutes,
                        repeatCount, seriesId, LocalDate.parse(item.getString("generatedDate")));
            } catch (DateTimeException ignored) {
                throw new JSONException("Invalid generated reminder date");
            }
        }
        return new Reminder(id, title, due, revision, intervalMinutes, repeatCount);
    }

    /**
     * The due time comes from the caller rather than the item, so progress is always tied to the
     * reminder's current due time.
     */
    private static Playback parsePlayback(JSONObject item, long due) throws JSONException {
        return new Playback(due, integer(item, "lastReadAt", 0, MAX_DATE),
                integer(item, "readCount", 0, Long.MAX_VALUE),
                integer(item, "retryAt", 0, MAX_DATE));
    }

    /**
     * stored true parses a stored snapshot or outbox, where any structural error fails the whole
     * parse; false parses incoming data, where some bad entries are dropped one by one. A null
     * account is allowed only with an empty reminder list, which is how a signed-out state is
     * represented.
     */
    private static Snapshot parse(JSONObject data, boolean stored) throws JSONException {
        Object rawAccount = data.get("accountId");
        if (rawAccount != JSONObject.NULL
                && (!(rawAccount instanceof String) || !((String) rawAccount).matches("[A-Za-z0-9_-]{1,128}")))
            throw new JSONException("Invalid account");
        Snapshot snapshot = new Snapshot(rawAccount == JSONObject.NULL ? null : (String) rawAccount);
        JSONArray reminders = data.getJSONArray("reminders");
        if (reminders.length() > MAX_REMINDERS + (stored ? MAX_VOICE_CREATES : 0)
                || snapshot.accountId == null && reminders.length() != 0)
            throw new JSONException("Invalid reminder list");
        for (int index = 0; index < reminders.length(); index += 1) {
            Reminder reminder = parseReminder(reminders.getJSONObject(index), stored);
            // put returns the earlier value, so a second entry with the same lowercased ID aborts
            // the parse.
            if (snapshot.reminders.put(reminder.id, reminder) != null)
                throw new JSONException("Duplicate reminder ID");
        }
        JSONArray pendingCreates = stored ? data.optJSONArray("voiceCreates") : null;
        if (pendingCreates != null) {
            // Voice IDs are kept only when their reminder was parsed, so the list can never name a
            // missing reminder.
            for (int index = 0; index < Math.min(pendingCreates.length(), MAX_VOICE_CREATES); index += 1) {
                String id = pendingCreates.getString(index);
                if (snapshot.reminders.containsKey(id)) snapshot.voiceCreates.add(id);
            }
        }
        JSONArray series = data.optJSONArray("series");
        if (series != null && snapshot.accountId != null) {
            // Series are ignored without an account, and anything past the cap is dropped without
            // error.
            for (int index = 0; index < Math.min(series.length(),
                    MAX_SERIES + (stored ? MAX_VOICE_CREATES : 0)); index += 1) {
                try {
                    ReminderSeries value = ReminderSeries.parse(series.getJSONObject(index));
                    snapshot.series.put(value.id, value);
                } catch (JSONException ignored) {
                    // Invalid series entries are skipped individually.
                }
            }
        }
        JSONArray pendingSeries = stored ? data.optJSONArray("voiceSeries") : null;
        if (pendingSeries != null) {
            for (int index = 0; index < Math.min(pendingSeries.length(),
                    MAX_VOICE_CREATES); index += 1) {
                String id = pendingSeries.getString(index);
                if (snapshot.series.containsKey(id)) snapshot.voiceSeries.add(id);
            }
        }
        // Stored data requires a completions array and fails on a bad entry; incoming data names
        // its list completedLocally, may omit it, and skips bad marks. A mark survives only if it
        // matches the reminder's current dueAt.
        JSONArray completed = stored
                ? data.getJSONArray("completions") : data.optJSONArray("completedLocally");
        if (completed != null) {
            for (int index = 0; index < completed.length(); index += 1) {
                try {
                    JSONObject item = completed.getJSONObject(index);
                    String id = parseId(item);
                    long due = integer(item, "dueAt", 1, MAX_DATE);
                    Reminder reminder = snapshot.reminders.get(id);
                    if (reminder != null && reminder.dueAt == due) snapshot.completions.put(id, due);
                } catch (JSONException invalidCompletion) {
                    if (stored) throw invalidCompletion;
                    // Invalid incoming completion marks are skipped.
                }
            }
        }
        JSONArray progress = stored ? data.optJSONArray("playback") : null;
        if (progress != null) {
            for (int index = 0; index < progress.length(); index += 1) {
                JSONObject item = progress.getJSONObject(index);
                String id = parseId(item);
                long due = integer(item, "dueAt", 1, MAX_DATE);
                Reminder reminder = snapshot.reminders.get(id);
                if (reminder != null && reminder.dueAt == due) {
                    snapshot.playback.put(id, parsePlayback(item, due));
                }
            }
        }
        JSONArray undoItems = stored ? data.optJSONArray("undoHistory") : null;
        // Expired entries are dropped here, so undo history never outlives its window across a
        // read; until is still range-checked before the expiry test.
        if (undoItems != null) {
            long now = System.currentTimeMillis();
            for (int index = 0; index < Math.min(undoItems.length(), MAX_REMINDERS); index += 1) {
                JSONObject item = undoItems.getJSONObject(index);
                long until = integer(item, "until", 0, MAX_DATE);
                if (until <= now) continue;
                Reminder reminder = parseReminder(item.getJSONObject("reminder"), true);
                JSONObject playbackItem = item.optJSONObject("playback");
                Playback playback = playbackItem == null
                        ? null : parsePlayback(playbackItem, reminder.dueAt);
                snapshot.undoHistory.put(reminder.id, new UndoHistory(reminder, playback, until));
            }
        }
        return snapshot;
    }

    /**
     * Finds the latest occurrence of each series by generatedDate, then, while that occurrence is
     * missing or already due, adds the occurrence for the date nextAfter returns. It stops when
     * occurrence returns null, the ID already exists, or the reminder cap is reached. For example,
     * if the latest occurrence was due yesterday, the next date is generated, and the loop ends
     * once that occurrence is still in the future. Returns whether anything was added.
     */
    private static boolean extendSeries(Snapshot snapshot, long now) {
        if (snapshot.series.isEmpty() || snapshot.reminders.size() >= MAX_REMINDERS) return false;
        Map<String, Reminder> latest = new LinkedHashMap<>();
        for (Reminder reminder : snapshot.reminders.values()) {
            if (reminder.generatedSeriesId == null) continue;
            Reminder current = latest.get(reminder.generatedSeriesId);
            if (current == null || current.generatedDate.isBefore(reminder.generatedDate)) {
                latest.put(reminder.generatedSeriesId, reminder);
            }
        }
        boolean changed = false;
        for (ReminderSeries series : snapshot.series.values()) {
            Reminder current = latest.get(series.id);
            // With no occurrence yet, generation starts after the series' through date.
            LocalDate date = current == null ? series.through : current.generatedDate;
            while ((current == null || current.dueAt <= now)
                    && snapshot.reminders.size() < MAX_REMINDERS) {
                date = series.nextAfter(date);
                current = series.occurrence(date);
                if (current == null || snapshot.reminders.putIfAbsent(
                        current.id, current) != null) break;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Every public read passes through here, so a plain query can also persist newly generated
     * series occurrences. A JSONException anywhere inside yields a fresh snapshot with a null
     * account, which the other methods treat as signed out.
     */
    private static Snapshot read(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);
        String value = preferences.getString(SNAPSHOT, null);
        if (value != null) {
            try {
                Snapshot snapshot = parse(new JSONObject(value), true);
                if (extendSeries(snapshot, System.currentTimeMillis())) write(context, snapshot);
                return snapshot;
            } catch (JSONException ignored) {
                // Unreadable stored state is treated as empty.
            }
        }
        return new Snapshot(null);
    }

    /**
     * commit is synchronous and its result is returned so that callers can report a failed save.
     * The account's outbox key is rewritten in the same edit, or removed when no voice items are
     * pending.
     */
    private static boolean write(Context context, Snapshot snapshot) throws JSONException {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                        PREF_FILE, Context.MODE_PRIVATE)
                .edit()
                .putString(SNAPSHOT, snapshot.toJson().toString());
        if (snapshot.accountId != null) {
            String outboxKey = VOICE_OUTBOX_PREFIX + snapshot.accountId;
            if (snapshot.voiceCreates.isEmpty() && snapshot.voiceSeries.isEmpty()) editor.remove(outboxKey);
            else editor.putString(outboxKey, snapshot.voiceOutbox().toJson().toString());
        }
        return editor.commit();
    }

    /**
     * Used when the incoming account differs from the stored one. It returns that account's saved
     * outbox, or an empty snapshot for the account when the outbox is absent, unreadable or
     * recorded under another account.
     */
    private static Snapshot readVoiceOutbox(Context context, String accountId) {
        if (accountId == null) return new Snapshot(null);
        String value = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                .getString(VOICE_OUTBOX_PREFIX + accountId, null);
        if (value == null) return new Snapshot(accountId);
        try {
            Snapshot outbox = parse(new JSONObject(value), true);
            if (Objects.equals(outbox.accountId, accountId)) return outbox;
        } catch (JSONException ignored) {
            // An unreadable outbox is discarded.
        }
        return new Snapshot(accountId);
    }

    /**
     * Treats an ID as acknowledged when the incoming data already has that reminder or lists it in
     * acknowledgedCreates. Unacknowledged voice one-offs and voice series from previous are put
     * back into the incoming snapshot with their completion and playback state.
     */
    private static void retainVoiceCreates(Snapshot snapshot, Snapshot previous, JSONObject data) {
        Set<String> acknowledgedIds = new LinkedHashSet<>(snapshot.reminders.keySet());
        JSONArray acknowledgedCreates = data.optJSONArray("acknowledgedCreates");
        if (acknowledgedCreates != null) {
            for (int index = 0; index < Math.min(acknowledgedCreates.length(),
                    MAX_VOICE_CREATES); index += 1) {
                String id = acknowledgedCreates.optString(index);
                if (validId(id)) acknowledgedIds.add(id.toLowerCase(Locale.ROOT));
            }
        }
        for (String id : previous.voiceCreates) {
            Reminder reminder = previous.reminders.get(id);
            if (acknowledgedIds.contains(id) || reminder == null) continue;
            snapshot.reminders.put(id, reminder);
            snapshot.voiceCreates.add(id);
            carryVoiceState(snapshot, previous, reminder);
        }
        for (String id : previous.voiceSeries) {
            ReminderSeries series = previous.series.get(id);
            // A voice series that the incoming data already contains is left as incoming, and its
            // ID stays off the voice list.
            if (series == null || acknowledgedIds.contains(id) || snapshot.series.containsKey(id)) continue;
            snapshot.series.put(id, series);
            snapshot.voiceSeries.add(id);
        }
        // Rebuilds the occurrences of previously pending voice series from whichever series
        // definition is now present, so the local completion and progress for those occurrences
        // are kept. One-off reminders have a null series ID and fail the contains test.
        for (Reminder reminder : previous.reminders.values()) {
            if (!previous.voiceSeries.contains(reminder.generatedSeriesId)) continue;
            ReminderSeries series = snapshot.series.get(reminder.generatedSeriesId);
            if (series == null) continue;
            Reminder occurrence = snapshot.reminders.get(reminder.id);
            if (occurrence == null && snapshot.reminders.size() < MAX_REMINDERS + MAX_VOICE_CREATES) {
                occurrence = series.occurrence(reminder.generatedDate);
                if (occurrence != null) snapshot.reminders.put(occurrence.id, occurrence);
            }
            if (occurrence != null) carryVoiceState(snapshot, previous, occurrence);
        }
    }

    /**
     * Completion and progress move only when they refer to the reminder's current dueAt; a mark
     * for an older due time is dropped.
     */
    private static void carryVoiceState(Snapshot snapshot, Snapshot previous, Reminder reminder) {
        Long carriedCompletion = previous.completions.get(reminder.id);
        if (carriedCompletion != null && carriedCompletion == reminder.dueAt) {
            snapshot.completions.put(reminder.id, carriedCompletion);
        }
        Playback carriedPlayback = previous.playback.get(reminder.id);
        if (carriedPlayback != null && carriedPlayback.dueAt == reminder.dueAt) {
            snapshot.playback.put(reminder.id, carriedPlayback);
        }
    }

    /**
     * Merges incoming data with stored state, saves only if the result differs, then reschedules
     * and notifies. Local state is merged only when the account is unchanged. After an account
     * switch, only voice items from the new account's outbox are carried, and the playback and
     * wake services are reset.
     */
    static void sync(Context context, JSONObject data) throws JSONException {
        Snapshot snapshot = parse(data, false);
        Snapshot previous = read(context);
        boolean sameAccount = Objects.equals(previous.accountId, snapshot.accountId);
        Snapshot carriedVoice = sameAccount ? previous : readVoiceOutbox(context, snapshot.accountId);
        retainVoiceCreates(snapshot, carriedVoice, data);
        // Occurrences that the stored snapshot had but the incoming data lacks are rebuilt from
        // the series, if it is still present, using its current definition.
        if (sameAccount) {
            for (Reminder reminder : previous.reminders.values()) {
                ReminderSeries series = snapshot.series.get(reminder.generatedSeriesId);
                if (series == null || snapshot.reminders.size() >= MAX_REMINDERS) continue;
                Reminder generated = series.occurrence(reminder.generatedDate);
                if (generated != null) snapshot.reminders.putIfAbsent(generated.id, generated);
            }
            // Keep the stored copy of a one-off reminder when it has a newer revision.
            for (Map.Entry<String, Reminder> entry : snapshot.reminders.entrySet()) {
                Reminder current = previous.reminders.get(entry.getKey());
                if (current != null && current.revision > entry.getValue().revision
                        && current.generatedSeriesId == null) entry.setValue(current);
            }
            // The revision swap above may have changed a dueAt, so incoming marks are filtered
            // again before the stored marks are added.
            snapshot.completions.entrySet().removeIf(entry -> {
                Reminder reminder = snapshot.reminders.get(entry.getKey());
                return reminder == null || reminder.dueAt != entry.getValue();
            });
            for (Map.Entry<String, Long> entry : previous.completions.entrySet()) {
                Reminder reminder = snapshot.reminders.get(entry.getKey());
                if (reminder != null && reminder.dueAt == entry.getValue()) {
                    snapshot.completions.put(entry.getKey(), entry.getValue());
                }
            }
            for (Map.Entry<String, Playback> entry : previous.playback.entrySet()) {
                Reminder reminder = snapshot.reminders.get(entry.getKey());
                if (reminder != null && reminder.dueAt == entry.getValue().dueAt) {
                    snapshot.playback.put(entry.getKey(), entry.getValue());
                }
            }
            // Undo history is carried over unless its reminder is pending again;
            // a pending reminder only gets its saved playback back.
            for (UndoHistory pending : previous.undoHistory.values()) {
                Reminder active = snapshot.reminders.get(pending.reminder.id);
                if (active == null || !snapshot.isPending(active)) {
                    snapshot.undoHistory.put(pending.reminder.id, pending);
                } else if (active.dueAt == pending.reminder.dueAt && pending.playback != null) {
                    snapshot.playback.putIfAbsent(active.id, pending.playback);
                }
            }
        }
        // Runs after the merge so that occurrences dropped or not yet generated are topped up
        // before the comparison.
        extendSeries(snapshot, System.currentTimeMillis());
        // Because every map preserves insertion order, a reordering alone also counts as a change
        // and triggers a write.
        boolean changed = !previous.toJson().toString().equals(snapshot.toJson().toString());
        // A failed commit surfaces as a JSONException, so callers see one failure type for bad
        // input and for an unsaved result.
        if (changed && !write(context, snapshot)) {
            throw new JSONException("Could not save reminders");
        }
        if (!sameAccount) {
            ReminderPlaybackService.reset();
            ReminderWakeService.stop(context);
        }
        // Runs even when nothing was written, because the playback service and alarm may depend on
        // the current time.
        reschedule(context);
        if (!sameAccount || !previous.completions.equals(snapshot.completions)) broadcastCompletions();
        if (!previous.voiceCreatesJson().toString().equals(snapshot.voiceCreatesJson().toString())) {
            broadcastVoiceCreates();
        }
    }

    /**
     * If the stored account differs from the given one, including a null argument while signed in,
     * stored state is cleared by syncing an empty signed-out snapshot. A signed-out store is left
     * alone.
     */
    static void verifyAccount(Context context, String accountId) throws JSONException {
        Snapshot snapshot = read(context);
        if (snapshot.accountId != null && !Objects.equals(snapshot.accountId, accountId)) {
            sync(context, new Snapshot(null).toJson());
        }
    }

    /**
     * Returns false for a malformed ID, another account, an unknown reminder, a stale dueAt or a
     * failed save. An already completed reminder returns true without writing, so repeated taps
     * are harmless. The undo entry keeps the current progress for 30 seconds.
     */
    static boolean complete(Context context, String accountId, String id, long dueAt)
            throws JSONException {
        if (!validId(id)) return false;
        Snapshot snapshot = read(context);
        if (snapshot.accountId == null || !Objects.equals(snapshot.accountId, accountId)) return false;
        Reminder reminder = snapshot.reminders.get(id.toLowerCase(Locale.ROOT));
        if (reminder == null || reminder.dueAt != dueAt) return false;
        if (!snapshot.isPending(reminder)) return true;
        snapshot.completions.put(reminder.id, dueAt);
        snapshot.undoHistory.put(reminder.id, new UndoHistory(
                reminder, snapshot.playback.get(reminder.id),
                System.currentTimeMillis() + UNDO_HISTORY_MILLIS));
        if (!write(context, snapshot)) return false;
        reschedule(context);
        broadcastCompletions();
        if (snapshot.containsVoiceCreate(reminder)) broadcastVoiceCreates();
        return true;
    }

    /**
     * The caller's account is not compared here. If a sync removed the reminder but a matching
     * undo entry remains, the reminder and its progress are restored first. A generated occurrence
     * is restored only while its series still exists.
     */
    static boolean undoCompletion(Context context, String id, long dueAt)
            throws JSONException {
        if (!validId(id)) return false;
        Snapshot snapshot = read(context);
        if (snapshot.accountId == null) return false;
        String key = id.toLowerCase(Locale.ROOT);
        Reminder reminder = snapshot.reminders.get(key);
        UndoHistory undo = snapshot.undoHistory.get(key);
        if (reminder == null && undo != null && undo.reminder.dueAt == dueAt
                && snapshot.reminders.size() < MAX_REMINDERS) {
            reminder = undo.reminder;
            if (reminder.generatedSeriesId != null
                    && !snapshot.series.containsKey(reminder.generatedSeriesId)) return false;
            snapshot.reminders.put(key, reminder);
            if (undo.playback != null) snapshot.playback.put(key, undo.playback);
        }
        // A pending reminder also reaches this point and returns true after an otherwise unchanged
        // save.
        if (reminder == null || reminder.dueAt != dueAt) return false;
        snapshot.completions.remove(key);
        snapshot.undoHistory.remove(key);
        if (!write(context, snapshot)) return false;
        reschedule(context);
        broadcastCompletions();
        if (snapshot.containsVoiceCreate(reminder)) broadcastVoiceCreates();
        return true;
    }

    /**
     * Returns the new ID, which is the series ID for a daily draft, or null on any rejection or
     * save failure. The title must be 1 to 200 characters after trimming with no control
     * characters below 0x20 and no DEL, and the due time must be in the future and no later than
     * MAX_DATE.
     */
    static String createFromVoice(
            Context context, String accountId, LockedReminderCommand.Draft draft) {
        String title = draft.title.trim();
        long dueAt = draft.dueAt;
        if (title.isEmpty() || title.length() > 200
                || dueAt <= System.currentTimeMillis() || dueAt > MAX_DATE
                || title.chars().anyMatch(character -> character < 0x20
                || character == 0x7F)) return null;
        Snapshot snapshot = read(context);
        // Refused when signed out, for another account, when 256 voice items are already pending,
        // or when the stored cap is full.
        if (snapshot.accountId == null || !Objects.equals(snapshot.accountId, accountId)
                || snapshot.voiceCreates.size() + snapshot.voiceSeries.size() >= MAX_VOICE_CREATES
                || snapshot.reminders.size() >= MAX_REMINDERS + MAX_VOICE_CREATES) return null;
        String id = UUID.randomUUID().toString();
        if (draft.dailyZone == null) {
            // A one-off starts at revision 1 with a one-minute interval and no repeat limit.
            Reminder reminder = new Reminder(id, title, dueAt, 1, 1, null);
            snapshot.reminders.put(id, reminder);
            snapshot.voiceCreates.add(id);
        } else {
            ReminderSeries series = ReminderSeries.daily(id, title, dueAt, draft.dailyZone);
            // The daily series reuses the new ID as its own ID; its first occurrence, on the
            // anchor's date, is stored straight away so that it can be scheduled.
            Reminder first = series.occurrence(series.anchor.toLocalDate());
            if (first == null) return null;
            snapshot.series.put(id, series);
            snapshot.voiceSeries.add(id);
            snapshot.reminders.put(first.id, first);
        }
        try {
            if (!write(context, snapshot)) return null;
        } catch (JSONException exception) {
            return null;
        }
        reschedule(context);
        broadcastVoiceCreates();
        return id;
    }

    /**
     * Each registration replaces the previous listener, and passing null stops notifications.
     */
    static void listenForCompletions(Runnable listener) {
        completionListener = listener;
    }

    static void listenForSchedule(Runnable listener) {
        schedulingListener = listener;
    }

    static void listenForPlayback(Runnable listener) {
        playbackListener = listener;
    }

    static void listenForVoiceCreates(Runnable listener) {
        voiceCreatesListener = listener;
    }

    static void broadcastPlayback() {
        if (playbackListener != null) playbackListener.run();
    }

    private static void broadcastCompletions() {
        if (completionListener != null) completionListener.run();
    }

    private static void broadcastVoiceCreates() {
        if (voiceCreatesListener != null) voiceCreatesListener.run();
    }

    /**
     * Goes through read, so it may also extend and save series occurrences.
     */
    static String accountId(Context context) {
        return read(context).accountId;
    }

    static JSONObject completions(Context context) throws JSONException {
        return read(context).completionJson();
    }

    static JSONObject voiceCreates(Context context) throws JSONException {
        return read(context).voiceCreatesJson();
    }

    /**
     * Lists only pending reminders. A lastReadAt of 0 means never read and becomes null, and a
     * nextReadAt of Long.MAX_VALUE means no reading remains and also becomes null. currentId is
     * passed through without any check.
     */
    static JSONObject playbackProgress(Context context, String currentId)
            throws JSONException {
        Snapshot snapshot = read(context);
        JSONArray items = new JSONArray();
        for (Reminder reminder : snapshot.reminders.values()) {
            if (!snapshot.isPending(reminder)) continue;
            Playback playback = snapshot.playback.get(reminder.id);
            long nextReadAt = snapshot.nextReading(reminder);
            items.put(new JSONObject()
                    .put("id", reminder.id)
                    .put("dueAt", reminder.dueAt)
                    .put("readCount", playback == null ? 0 : playback.readCount)
                    .put("lastReadAt", playback == null || playback.lastReadAt == 0
                            ? JSONObject.NULL : playback.lastReadAt)
                    .put("nextReadAt", nextReadAt == Long.MAX_VALUE
                            ? JSONObject.NULL : nextReadAt));
        }
        JSONObject result = new JSONObject()
                .put("accountId", snapshot.accountId == null
                        ? JSONObject.NULL : snapshot.accountId)
                .put("items", items);
        if (currentId != null) result.put("currentId", currentId);
        return result;
    }

    /**
     * Ignored when the account changed, the reminder was removed, its due time moved or it was
     * completed since the reading began. On success lastReadAt becomes readAt, the count rises by
     * one and any retry is cleared; on failure the count stays and a retry is set 60 seconds out.
     * For example, count 2 read at T gives (T, 3, 0).
     */
    static void recordPlayback(
            Context context, Reminder source, String accountId, long readAt, boolean succeeded) {
        Snapshot snapshot = read(context);
        Reminder reminder = snapshot.reminders.get(source.id);
        if (!Objects.equals(accountId, snapshot.accountId) || reminder == null
                || !reminder.matches(source.id, source.dueAt)
                || !snapshot.isPending(reminder)) return;
        Playback current = snapshot.playback.get(reminder.id);
        long lastReadAt = current == null ? 0 : current.lastReadAt;
        long readCount = current == null ? 0 : current.readCount;
        snapshot.playback.put(reminder.id, succeeded
                ? new Playback(reminder.dueAt, readAt, readCount + 1, 0)
                : new Playback(reminder.dueAt, lastReadAt, readCount,
                        System.currentTimeMillis() + ERROR_RETRY_MILLIS));
        // The outcome is not reported back and no reschedule happens here, so callers must
        // reschedule themselves if the next reading should move.
        try {
            write(context, snapshot);
        } catch (JSONException ignored) {
            // Saving playback progress is best effort.
        }
    }

    /**
     * Pushes every reading that is due by now to one minute later, keeping its read time and
     * count. Completed reminders report Long.MAX_VALUE and are therefore never touched.
     */
    static void postponeUnavailable(Context context, long now) {
        Snapshot snapshot = read(context);
        boolean changed = false;
        for (Reminder reminder : snapshot.reminders.values()) {
            if (snapshot.nextReading(reminder) > now) continue;
            Playback current = snapshot.playback.get(reminder.id);
            snapshot.playback.put(reminder.id, new Playback(
                    reminder.dueAt, current == null ? 0 : current.lastReadAt,
                    current == null ? 0 : current.readCount,
                    now + ERROR_RETRY_MILLIS));
            changed = true;
        }
        if (!changed) return;
        try {
            write(context, snapshot);
        } catch (JSONException ignored) {
            // Saving the postponement is best effort.
        }
        broadcastPlayback();
    }

    /**
     * Readings due by now, sorted by next reading time and then by ID, so that equal times come
     * out in a stable order.
     */
    static List<Reminder> readyToRead(Context context, long now) {
        Snapshot snapshot = read(context);
        List<Reminder> reminders = new ArrayList<>();
        for (Reminder reminder : snapshot.reminders.values()) {
            if (snapshot.nextReading(reminder) <= now) reminders.add(reminder);
        }
        reminders.sort(Comparator.comparingLong(snapshot::nextReading)
                .thenComparing(reminder -> reminder.id));
        return reminders;
    }

    /**
     * Picks the pending reminder with the most recent reading attempt. retryAt minus 60 seconds
     * recovers the time of the last failure, and with retryAt 0 that term is negative so
     * lastReadAt wins. Ties keep the first in map order, and an entry whose times are both zero is
     * never chosen.
     */
    static Reminder lastPlayed(Context context) {
        Snapshot snapshot = read(context);
        Reminder result = null;
        long latestStart = 0;
        for (Map.Entry<String, Playback> entry : snapshot.playback.entrySet()) {
            Reminder reminder = snapshot.reminders.get(entry.getKey());
            Playback playback = entry.getValue();
            long effectiveStart = Math.max(playback.lastReadAt,
                    playback.retryAt - ERROR_RETRY_MILLIS);
            if (reminder != null && snapshot.isPending(reminder)
                    && effectiveStart > latestStart) {
                result = reminder;
                latestStart = effectiveStart;
            }
        }
        return result;
    }

    /**
     * Long.MAX_VALUE when nothing is pending or every reminder has used up its repeat count.
     */
    static long nextDue(Context context) {
        Snapshot snapshot = read(context);
        long earliest = Long.MAX_VALUE;
        for (Reminder reminder : snapshot.reminders.values()) {
            earliest = Math.min(earliest, snapshot.nextReading(reminder));
        }
        return earliest;
    }

    static boolean canScheduleExact(Context context) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        // Before API 31 exact alarms need no permission, and canScheduleExactAlarms is only
        // available from that level.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || alarmManager.canScheduleExactAlarms();
    }

    /**
     * The playback service is refreshed before the alarm is chosen, because scheduleNext skips due
     * readings only while that service runs.
     */
    static void reschedule(Context context) {
        ReminderPlaybackService.refresh();
        scheduleNext(context);
        if (!ReminderPlaybackService.isRunning()) {
            ReminderPlaybackService.refreshIdleController(context);
        }
        if (schedulingListener != null) schedulingListener.run();
        broadcastPlayback();
    }

    /**
     * Returns without touching any existing alarm when exact alarms are not allowed.
     */
    static void scheduleNext(Context context) {
        if (!canScheduleExact(context)) return;
        Snapshot snapshot = read(context);
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        long now = System.currentTimeMillis();
        long next = Long.MAX_VALUE;
        for (Reminder reminder : snapshot.reminders.values()) {
            long reading = snapshot.nextReading(reminder);
            // Readings already due are left to the running playback service.
            if (reading <= now && ReminderPlaybackService.isRunning()) continue;
            next = Math.min(next, reading);
        }
        // The fixed action, data URI and request code 0 make every call resolve to the same
        // PendingIntent, so each new alarm replaces the previous one and the cancel below finds
        // it.
        Intent intent = new Intent(
                context, ReminderReceiver.class)
                .setAction(ACTION_DUE)
                .setData(Uri.parse("obtebex-animsatici://due/next"));
        // FLAG_NO_CREATE yields null when no alarm was ever set, in which case there is nothing to
        // cancel.
        if (next == Long.MAX_VALUE) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pendingIntent != null) alarmManager.cancel(pendingIntent);
            return;
        }
        try {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The time is floored at half a second from now, so an overdue reading fires promptly
            // instead of being set in the past.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    Math.max(next, now + 500L),
                    pendingIntent);
        } catch (SecurityException ignored) {
            // Exact alarm permission can be revoked after the settings check.
        }
    }

    /**
     * Immutable reminder. The series fields are both null for a one-off and both set for an
     * occurrence, and extendSeries relies on that pairing.
     */
    static final class Reminder {
        final String id;
        final String title;
        final long dueAt;
        final long revision;
        final int repeatIntervalMinutes;
        final Integer repeatCount;
        final String generatedSeriesId;
        final LocalDate generatedDate;

        Reminder(String id, String title, long dueAt, long revision,
                 int repeatIntervalMinutes, Integer repeatCount) {
            this(id, title, dueAt, revision, repeatIntervalMinutes,
                    repeatCount, null, null);
        }

        Reminder(String id, String title, long dueAt, long revision,
                 int repeatIntervalMinutes, Integer repeatCount,
                 String generatedSeriesId, LocalDate generatedDate) {
            this.id = id;
            this.title = title;
            this.dueAt = dueAt;
            this.revision = revision;
            this.repeatIntervalMinutes = repeatIntervalMinutes;
            this.repeatCount = repeatCount;
            this.generatedSeriesId = generatedSeriesId;
            this.generatedDate = generatedDate;
        }

        JSONObject toJson() throws JSONException {
            JSONObject result = new JSONObject()
                    .put("id", id)
                    .put("title", title)
                    .put("dueAt", dueAt)
                    .put("revision", revision)
                    .put("repeatIntervalMinutes", repeatIntervalMinutes)
                    .put("repeatCount", repeatCount == null ? JSONObject.NULL : repeatCount);
            if (generatedSeriesId != null) {
                result.put("generatedSeriesId", generatedSeriesId)
                        .put("generatedDate", generatedDate.toString());
            }
            return result;
        }

        /**
         * True only for the same ID and the same due time, so a reading started before a
         * reschedule does not count toward the new due time.
         */
        boolean matches(String reminderId, long due) {
            return id.equals(reminderId) && dueAt == due;
        }
    }

    /**
     * Working copy of the stored state, with every map keyed by lowercase reminder or series ID.
     * Insertion order is kept, so toJson output is stable enough for sync to compare two snapshots
     * as strings.
     */
    private static final class Snapshot {
        final String accountId;
        final LinkedHashMap<String, Reminder> reminders = new LinkedHashMap<>();
        final LinkedHashMap<String, ReminderSeries> series = new LinkedHashMap<>();
        /**
         * Maps a reminder ID to the dueAt that was completed. Moving a reminder's due time
         * therefore makes it pending again without clearing this map.
         */
        final LinkedHashMap<String, Long> completions = new LinkedHashMap<>();
        final LinkedHashMap<String, Playback> playback = new LinkedHashMap<>();
        final LinkedHashMap<String, UndoHistory> undoHistory = new LinkedHashMap<>();
        final LinkedHashSet<String> voiceCreates = new LinkedHashSet<>();
        final LinkedHashSet<String> voiceSeries = new LinkedHashSet<>();

        Snapshot(String accountId) {
            this.accountId = accountId;
        }

        boolean isPending(Reminder reminder) {
            return !Objects.equals(completions.get(reminder.id), reminder.dueAt);
        }

        /**
         * Returns when the next reading is owed: the due time if never played, otherwise the
         * latest of due time, last read plus interval, and retry time. For example, due 10:00,
         * interval 5, read at 10:02 with 1 of 3 readings done and no retry gives 10:07. Once the
         * repeat count is reached, or the reminder is completed, it returns Long.MAX_VALUE.
         */
        long nextReading(Reminder reminder) {
            if (!isPending(reminder)) return Long.MAX_VALUE;
            Playback current = playback.get(reminder.id);
            if (current == null) return reminder.dueAt;
            if (reminder.repeatCount != null && current.readCount >= reminder.repeatCount) {
                return Long.MAX_VALUE;
            }
            long paced = current.lastReadAt == 0 ? reminder.dueAt
                    : current.lastReadAt + reminder.repeatIntervalMinutes * 60_000L;
            return Math.max(reminder.dueAt, Math.max(paced, current.retryAt));
        }

        JSONObject completionJson() throws JSONException {
            JSONArray result = new JSONArray();
            for (Map.Entry<String, Long> entry : completions.entrySet()) {
                result.put(new JSONObject()
                        .put("id", entry.getKey())
                        .put("dueAt", entry.getValue()));
            }
            return new JSONObject()
                    .put("accountId", accountId == null ? JSONObject.NULL : accountId)
                    .put("completions", result);
        }

        /**
         * One-offs are listed with their full fields. A series is listed once under its own ID,
         * with the due time and ID of its first occurrence on the anchor date. Both carry a
         * completed flag.
         */
        JSONObject voiceCreatesJson() throws JSONException {
            JSONArray reminderItems = new JSONArray();
            for (String id : voiceCreates) {
                Reminder reminder = reminders.get(id);
                if (reminder != null) reminderItems.put(reminder.toJson().put("completed", !isPending(reminder)));
            }
            for (String id : voiceSeries) {
                ReminderSeries series = this.series.get(id);
                if (series == null) continue;
                Reminder first = series.occurrence(series.anchor.toLocalDate());
                if (first == null) continue;
                reminderItems.put(new JSONObject()
                        .put("id", id)
                        .put("title", series.title)
                        .put("dueAt", first.dueAt)
                        .put("occurrenceId", first.id)
                        .put("completed", !isPending(first))
                        .put("repeatIntervalMinutes", series.repeatIntervalMinutes)
                        .put("repeatCount", series.repeatCount == null
                                ? JSONObject.NULL : series.repeatCount)
                        .put("recurrence", series.recurrenceJson()));
            }
            return new JSONObject()
                    .put("accountId", accountId == null ? JSONObject.NULL : accountId)
                    .put("reminders", reminderItems);
        }

        /**
         * Copies only the pending voice one-offs, the voice series and the series' generated
         * occurrences, together with their completion and playback state, for saving under the
         * account's outbox key.
         */
        Snapshot voiceOutbox() {
            Snapshot outbox = new Snapshot(accountId);
            for (String id : voiceSeries) {
                ReminderSeries value = series.get(id);
                if (value == null) continue;
                outbox.series.put(id, value);
                outbox.voiceSeries.add(id);
            }
            for (Reminder reminder : reminders.values()) {
                boolean immediate = voiceCreates.contains(reminder.id);
                if (!immediate && !voiceSeries.contains(reminder.generatedSeriesId)) continue;
                outbox.reminders.put(reminder.id, reminder);
                if (immediate) outbox.voiceCreates.add(reminder.id);
                carryVoiceState(outbox, this, reminder);
            }
            return outbox;
        }

        boolean containsVoiceCreate(Reminder reminder) {
            return voiceCreates.contains(reminder.id)
                    || voiceSeries.contains(reminder.generatedSeriesId);
        }

        /**
         * Starts from completionJson so that accountId and completions are included, and writes
         * every key that parse reads back with stored true.
         */
        JSONObject toJson() throws JSONException {
            JSONArray reminderItems = new JSONArray();
            for (Reminder reminder : reminders.values()) reminderItems.put(reminder.toJson());
            JSONArray seriesItems = new JSONArray();
            for (ReminderSeries value : series.values()) seriesItems.put(value.toJson());
            JSONArray progress = new JSONArray();
            for (Map.Entry<String, Playback> entry : playback.entrySet()) {
                progress.put(entry.getValue().toJson(entry.getKey()));
            }
            JSONArray undoItems = new JSONArray();
            for (UndoHistory value : undoHistory.values()) undoItems.put(value.toJson());
            return completionJson()
                    .put("reminders", reminderItems)
                    .put("series", seriesItems)
                    .put("playback", progress)
                    .put("undoHistory", undoItems)
                    .put("voiceCreates", new JSONArray(voiceCreates))
                    .put("voiceSeries", new JSONArray(voiceSeries));
        }
    }

    /**
     * dueAt ties the progress to one due time of the reminder. A lastReadAt of 0 means no
     * successful reading, and a retryAt of 0 means no retry is pending.
     */
    private static final class Playback {
        final long dueAt;
        final long lastReadAt;
        final long readCount;
        final long retryAt;

        Playback(long dueAt, long lastReadAt, long readCount, long retryAt) {
            this.dueAt = dueAt;
            this.lastReadAt = lastReadAt;
            this.readCount = readCount;
            this.retryAt = retryAt;
        }

        JSONObject toJson(String id) throws JSONException {
            return new JSONObject()
                    .put("id", id)
                    .put("dueAt", dueAt)
                    .put("lastReadAt", lastReadAt)
                    .put("readCount", readCount)
                    .put("retryAt", retryAt);
        }
    }

    /**
     * Lets complete be reversed until the until time, and remembers the progress to restore. parse
     * drops expired entries on the next read.
     */
    private static final class UndoHistory {
        final Reminder reminder;
        final Playback playback;
        final long until;

        UndoHistory(Reminder reminder, Playback playback, long until) {
            this.reminder = reminder;
            this.playback = playback;
            this.until = until;
        }

        JSONObject toJson() throws JSONException {
            JSONObject result = new JSONObject()
                    .put("reminder", reminder.toJson())
                    .put("until", until);
            if (playback != null) result.put("playback", playback.toJson(reminder.id));
            return result;
        }
    }
}
