/*
 * Routes three kinds of broadcast. A due alarm starts the playback service only when something is
 * ready, and otherwise just re-arms the next alarm. A complete action marks one occurrence done
 * with the account, id and dueAt extras, and any other broadcast re-plans every alarm.
 */
package net.obtebex.animsatici;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

public final class ReminderReceiver extends BroadcastReceiver {
    static final String ACTION_DUE = "net.obtebex.animsatici.DUE";
    static final String EXTRA_REMINDER = "id";
    static final String EXTRA_DUE_AT = "dueAt";
    static final String EXTRA_ACCOUNT = "accountId";
    static final String ACTION_COMPLETE = "net.obtebex.animsatici.COMPLETE";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final var action = intent.getAction();
        if (ACTION_DUE.equals(action)) {
            // Nothing is ready, so the service is not started; started now, it would only stop
            // again in waitForReading.
            if (ReminderStore.readyToRead(context, System.currentTimeMillis()).isEmpty()) {
                ReminderStore.scheduleNext(context);
                return;
            }
            try {
                context.startForegroundService(
                        new Intent(context, ReminderPlaybackService.class));
            } catch (final IllegalStateException | SecurityException ignored) {
                // The service could not be started now; ignored.
            }
        } else if (ACTION_COMPLETE.equals(action)) {
            try {
                ReminderStore.complete(
                        context,
                        intent.getStringExtra(EXTRA_ACCOUNT),
                        intent.getStringExtra(EXTRA_REMINDER),
                        intent.getLongExtra(EXTRA_DUE_AT, 0)
                );
            } catch (final JSONException ignored) {
                // Malformed local notification actions are ignored.
            }
        } else {
            // Any other broadcast re-plans future alarms.
            ReminderStore.reschedule(context);
        }
    }
}
