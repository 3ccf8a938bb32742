/*
 * Reads due reminders aloud in Turkish as a foreground media-playback service, one reminder at a
 * time, while an ongoing notification shows the current reminder with reply and complete actions.
 * Each start runs playNext, which asks ReminderStore.readyToRead what is due, creates the
 * TextToSpeech engine if needed and hands the first ready reminder to play. Completion, error,
 * focus loss or timeout all end in finishUtterance, which records the result and reposts playNext
 * after 700 ms. The static current field lets the static helpers drive the live instance, and the
 * TTS and audio-focus callbacks are posted to the main-looper handler so they change state on one
 * thread. When nothing is due within three minutes, waitForReading releases the voice and wake
 * lock and stops the service.
 */
package net.obtebex.animsatici;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

public final class ReminderPlaybackService extends Service {
    static final String CHANNEL_ID = "spoken_reminder_controls";
    private static final int NOTIFICATION_ID = 4401;
    /**
     * If the next due reminder is more than this many milliseconds away, the service stops instead
     * of waiting in the foreground.
     */
    private static final long KEEP_SERVICE_MILLIS = 180_000;
    private static final Locale TURKISH = Locale.forLanguageTag("tr-TR");
    private static final AudioAttributes SPOKEN_REMINDER = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();
    /**
     * Set in onCreate and cleared in onDestroy; static helpers act on it only while isRunning is
     * true.
     */
    private static ReminderPlaybackService current;
    /**
     * When this flag or wakeConversation is set, audioInUse is true and scheduled speech is held
     * back and retried every 5 seconds.
     */
    private static boolean interactiveAudio;
    private static boolean wakeConversation;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The Runnables are fields so that removeCallbacks can cancel the exact instance that was
     * posted; initializeTimeout reports TTS setup as failed with status ERROR.
     */
    private final Runnable next = this::playNext;
    private final Runnable timeout = this::timeOutUtterance;
    private final Runnable initializeTimeout = () -> voiceInitialized(TextToSpeech.ERROR);
    private PowerManager.WakeLock wakeLock;
    private TextToSpeech voice;
    private AudioFocusRequest audioFocus;
    private ReminderStore.Reminder speaking;
    private String speakingAccount;
    private String utterance;
    private long speakingSince;
    private long utteranceCounter;
    /**
     * Bumped by prepareVoice and releaseVoice, so an init callback from an engine that was since
     * replaced or shut down no longer matches and is dropped.
     */
    private long voiceGeneration;
    private boolean foreground;
    private boolean voiceReady;
    /**
     * Set after a failed init or a failed utterance; it switches the controller text to
     * playback_unavailable.
     */
    private boolean unavailable;

    static boolean isRunning() {
        // Requires foreground, so once waitForReading clears it the static helpers stop acting
        // even before onDestroy runs.
        return current != null && current.foreground;
    }

    static String currentReminderId() {
        return isRunning() && current.speaking != null ? current.speaking.id : null;
    }

    static void refresh() {
        if (isRunning()) {
            current.playNext();
        }
    }

    static void setInteractiveAudio(final boolean active) {
        interactiveAudio = active;
        ReminderWakeService.setManualAudio(active);
        refreshAudioGate();
    }

    static void setWakeConversation(final boolean active) {
        wakeConversation = active;
        refreshAudioGate();
    }

    private static boolean audioInUse() {
        return interactiveAudio || wakeConversation;
    }

    /**
     * Once other audio takes over, playNext runs at once and stops any reminder being spoken. Once
     * that audio is released, playback resumes only after 650 ms.
     */
    private static void refreshAudioGate() {
        if (!isRunning()) {
            return;
        }
        current.handler.removeCallbacks(current.next);
        if (audioInUse()) {
            current.playNext();
        } else {
            current.handler.postDelayed(current.next, 650);
        }
    }

    /**
     * Stops speech without recording a playback and does not itself schedule playNext.
     */
    static void reset() {
        if (isRunning()) {
            current.unavailable = false;
            current.stopSpeaking();
        }
    }

    /**
     * Returns early when the channel already exists, so these settings apply only when the channel
     * is first created.
     */
    static void createChannel(final Context context) {
        final var manager = context.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        final var channel = new NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.notification_channel),
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription(context.getString(R.string.notification_channel_description));
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }

    /**
     * Reuses the service's notification ID with foreground=false, so the controller is not
     * ongoing. It is cancelled when nothing has been played or notifications are off.
     */
    static void refreshIdleController(final Context context) {
        final var manager = context.getSystemService(NotificationManager.class);
        final var reminder = ReminderStore.lastPlayed(context);
        if (reminder == null || !manager.areNotificationsEnabled()) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        createChannel(context);
        manager.notify(NOTIFICATION_ID, controller(context, reminder, false, false));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        current = this;
        createChannel(this);
        // Not reference counted, so the repeated timed acquire calls do not stack and a single
        // release frees the lock.
        wakeLock = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "obtebex:spoken-reminder");
        wakeLock.setReferenceCounted(false);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final var ready = ReminderStore.readyToRead(this, System.currentTimeMillis());
        if (!foreground) {
            // On first start the notification shows the first ready reminder's title, or
            // playback_active when nothing is ready.
            final var notification = controller(this, ready.isEmpty() ? null : ready.get(0), true, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                        NOTIFICATION_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                );
            } else {
                //noinspection deprecation
                startForeground(NOTIFICATION_ID, notification);
            }
            foreground = true;
        }
        playNext();
        ReminderStore.scheduleNext(this);
        // playNext may already have stopped the service through waitForReading and cleared
        // foreground; START_NOT_STICKY then keeps the system from restarting it.
        return foreground ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    private void prepareVoice() {
        final var generation = ++voiceGeneration;
        voice = new TextToSpeech(this, status -> handler.post(() -> {
            if (generation == voiceGeneration) {
                voiceInitialized(status);
            }
        }));
        handler.postDelayed(initializeTimeout, 15_000);
    }

    /**
     * Success needs both a SUCCESS status and a non-negative result from setLanguage for Turkish;
     * anything else counts as failure.
     */
    private void voiceInitialized(final int status) {
        if (!foreground || voice == null) {
            return;
        }
        handler.removeCallbacks(initializeTimeout);
        voiceReady = status == TextToSpeech.SUCCESS
                && voice.setLanguage(TURKISH) >= TextToSpeech.LANG_AVAILABLE;
        if (voiceReady) {
            voice.setAudioAttributes(SPOKEN_REMINDER);
            // The progress callbacks arrive off the main thread, so they are posted to the handler
            // before touching state.
            voice.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(final String id) {
                }

                @Override
                public void onDone(final String id) {
                    handler.post(() -> finishUtterance(id, false));
                }

                @Override
                public void onError(final String id) {
                    handler.post(() -> finishUtterance(id, true));
                }
            });
            unavailable = false;
            playNext();
        } else {
            // After a failure the engine is shut down and due reminders are postponed. The next
            // playNext with a null voice builds a fresh engine.
            unavailable = true;
            releaseVoice();
            ReminderStore.postponeUnavailable(this, System.currentTimeMillis());
            waitForReading();
        }
    }

    private void playNext() {
        if (!foreground) {
            return;
        }
        handler.removeCallbacks(next);
        final var ready = ReminderStore.readyToRead(this, System.currentTimeMillis());
        // A reminder that is being spoken is kept only if it is still ready with the same id,
        // dueAt and title and no other audio is active. For example, editing its title while it is
        // spoken stops it, and the new title is read instead.
        if (speaking != null) {
            var stillCurrent = false;
            for (final var reminder : ready) {
                if (reminder.matches(speaking.id, speaking.dueAt)
                        && reminder.title.equals(speaking.title)) {
                    stillCurrent = true;
                    break;
                }
            }
            if (stillCurrent && !audioInUse()) {
                return;
            }
            stopSpeaking();
        }
        if (ready.isEmpty()) {
            waitForReading();
            return;
        }
        // Other audio is active, so a short 10 s wake lock covers a retry 5 seconds later.
        if (audioInUse()) {
            wakeLock.acquire(10_000);
            handler.postDelayed(next, 5_000);
            return;
        }
        // The 60 s wake lock covers engine setup and the start of speech.
        wakeLock.acquire(60_000);
        if (voice == null) {
            prepareVoice();
            return;
        }
        // The engine is still initializing, and voiceInitialized will call playNext once it is
        // ready.
        if (!voiceReady) {
            return;
        }
        play(ready.get(0));
    }

    /**
     * nextDue returns Long.MAX_VALUE when nothing is scheduled. For example, a reminder due in
     * 200,000 ms stops the service and leaves it to the alarm from reschedule, while one due in
     * 60,000 ms keeps it waiting.
     */
    private void waitForReading() {
        final var nextReading = ReminderStore.nextDue(this);
        final var delay = nextReading - System.currentTimeMillis();
        if (nextReading == Long.MAX_VALUE || delay > KEEP_SERVICE_MILLIS) {
            releaseVoice();
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            foreground = false;
            stopForeground(STOP_FOREGROUND_DETACH);
            stopSelf();
            ReminderStore.reschedule(this);
            return;
        }
        final var lastPlayed = ReminderStore.lastPlayed(this);
        if (lastPlayed != null) {
            updateController(lastPlayed);
        }
        // Overdue or very near reminders still wait at least 700 ms. The wake lock is held for the
        // wait plus one minute so the device is awake when next runs.
        final var wait = Math.max(delay, 700);
        wakeLock.acquire(wait + 60_000);
        handler.removeCallbacks(next);
        handler.postDelayed(next, wait);
    }

    private void play(final ReminderStore.Reminder reminder) {
        updateController(reminder);
        speaking = reminder;
        speakingSince = System.currentTimeMillis();
        speakingAccount = ReminderStore.accountId(this);
        // A new utterance ID per reading lets finishUtterance ignore late callbacks from an
        // earlier utterance or a focus listener.
        final var id = "reminder-" + (++utteranceCounter);
        utterance = id;
        ReminderWakeService.setScheduledAudio(true);
        final var audio = getSystemService(AudioManager.class);
        // Full or transient focus loss aborts the reading as failed; a duckable loss is ignored
        // and speech continues.
        audioFocus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(SPOKEN_REMINDER)
                .setOnAudioFocusChangeListener(change -> {
                    if (change == AudioManager.AUDIOFOCUS_LOSS
                            || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        finishUtterance(id, true);
                    }
                }, handler)
                .build();
        // A refused focus request or a speak error fails the reading at once, which leads to a
        // retry 700 ms later.
        if (audio.requestAudioFocus(audioFocus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                || voice.speak(reminder.title, TextToSpeech.QUEUE_FLUSH, null, id)
                == TextToSpeech.ERROR) {
            finishUtterance(id, true);
            return;
        }
        ReminderStore.broadcastPlayback();
        // The safety timeout is at least 30 s, or 150 ms per character; a 400-character title gets
        // 60,000 ms.
        handler.postDelayed(timeout, Math.max(30_000, reminder.title.length() * 150L));
    }

    /**
     * Passes !failed to recordPlayback together with the speaker state saved in play, then re-arms
     * the alarm and schedules the next playNext.
     */
    private void finishUtterance(final String id, final boolean failed) {
        if (id == null || !id.equals(utterance) || speaking == null) {
            return;
        }
        ReminderStore.recordPlayback(this, speaking, speakingAccount, speakingSince, !failed);
        unavailable = failed;
        stopSpeaking();
        ReminderStore.scheduleNext(this);
        handler.removeCallbacks(next);
        handler.postDelayed(next, 700);
    }

    private void timeOutUtterance() {
        finishUtterance(utterance, true);
    }

    /**
     * Can be called while idle; the scheduled-audio flag and the playback broadcast change only if
     * something was being spoken.
     */
    private void stopSpeaking() {
        final var wasSpeaking = speaking != null;
        speaking = null;
        speakingAccount = null;
        utterance = null;
        handler.removeCallbacks(timeout);
        if (voice != null) {
            voice.stop();
        }
        if (audioFocus != null) {
            getSystemService(AudioManager.class).abandonAudioFocusRequest(audioFocus);
            audioFocus = null;
        }
        if (wasSpeaking) {
            ReminderWakeService.setScheduledAudio(false);
            ReminderStore.broadcastPlayback();
        }
    }

    private void releaseVoice() {
        voiceGeneration++;
        handler.removeCallbacks(initializeTimeout);
        if (voice != null) {
            voice.shutdown();
        }
        voice = null;
        voiceReady = false;
    }

    /**
     * The reply action reuses the tap intent that opens MainActivity. The complete action is added
     * only for a concrete reminder.
     */
    private static Notification controller(
            final Context context,
            final ReminderStore.Reminder reminder,
            final boolean foreground,
            final boolean unavailable
    ) {
        final var openId = reminder == null ? null : reminder.id;
        final var open = MainActivity.openReminderIntent(context, openId);
        final var builder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(reminder == null
                        ? context.getString(R.string.playback_active)
                        : reminder.title)
                .setContentText(context.getString(unavailable
                        ? R.string.playback_unavailable
                        : R.string.notification_question))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(open)
                .setOngoing(foreground)
                .setShowWhen(false)
                .setOnlyAlertOnce(true);
        if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        builder.addAction(new Notification.Action.Builder(
                Icon.createWithResource(context, R.drawable.ic_notification),
                context.getString(R.string.notification_reply),
                open
        ).build());
        if (reminder != null) {
            // The data URI carries the id and dueAt, so each occurrence gets its own
            // PendingIntent; with request code 0 and FLAG_UPDATE_CURRENT, intents that differed
            // only in extras would share one.
            final var done = new Intent(context, ReminderReceiver.class)
                    .setAction(ReminderReceiver.ACTION_COMPLETE)
                    .setData(Uri.parse(
                            "obtebex-animsatici://done/" + openId + "/" + reminder.dueAt
                    ))
                    .putExtra(ReminderReceiver.EXTRA_REMINDER, openId)
                    .putExtra(ReminderReceiver.EXTRA_DUE_AT, reminder.dueAt)
                    .putExtra(ReminderReceiver.EXTRA_ACCOUNT, ReminderStore.accountId(context));
            final var complete = PendingIntent.getBroadcast(
                    context,
                    0,
                    done,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE
            );
            builder.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(context, R.drawable.ic_notification),
                    context.getString(R.string.notification_complete),
                    complete
            ).build());
        }
        return builder.build();
    }

    /**
     * This controller is always ongoing and is skipped while notifications are disabled.
     */
    private void updateController(final ReminderStore.Reminder reminder) {
        final var manager = getSystemService(NotificationManager.class);
        if (manager.areNotificationsEnabled()) {
            manager.notify(NOTIFICATION_ID, controller(this, reminder, true, unavailable));
        }
    }

    @Override
    public void onDestroy() {
        // A newer instance may already be stored in current, so the field is cleared only if it
        // still points here; queued callbacks are dropped before teardown.
        if (current == this) {
            current = null;
        }
        foreground = false;
        handler.removeCallbacksAndMessages(null);
        stopSpeaking();
        releaseVoice();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }
}
