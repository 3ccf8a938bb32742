/*
 * Runs a foreground service that keeps the microphone open, listens for one spoken wake word with
 * an offline Vosk model, then holds a short spoken dialogue that creates a reminder and reads the
 * replies aloud with an offline Turkish text-to-speech voice. Static methods let the rest of the
 * app start, stop and observe the single running instance, and setManualAudio and
 * setScheduledAudio close the microphone while other playback is active. State changes happen on
 * the main thread and move through Phase values: PREPARING until both model and voice load, then
 * WAKE, PROMPT, COMMAND and REPLY, and finally STOPPED. Model loading and each audio capture run
 * in turn on one worker thread, and a token counter lets the main thread cancel a capture that is
 * still running.
 */
package net.obtebex.animsatici;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

public final class ReminderWakeService extends Service {
    private static final String ACTION_START = "net.obtebex.animsatici.WAKE_START";
    private static final String ACTION_STOP = "net.obtebex.animsatici.WAKE_STOP";
    private static final String CHANNEL = "wake_listener";
    private static final String MODEL_ASSET = "vosk-tr";
    private static final String WAKE_WORD = "takvim";
    /**
     * Limits the wake recognizer to the wake word or "[unk]", so any other speech decodes as
     * unknown rather than as ordinary words.
     */
    private static final String WAKE_GRAMMAR = "[\"takvim\",\"[unk]\"]";
    private static final int NOTIFICATION_ID = 4402;
    private static final int SAMPLE_RATE = 16_000;
    /**
     * 16,000 / 10 = 1,600 samples, so each read covers 100 ms of audio.
     */
    private static final int FRAME_SAMPLES = SAMPLE_RATE / 10;
    /**
     * 16,000 * 8 = 128,000 samples, so at most 8 s of one utterance is kept for the second
     * wake-word check.
     */
    private static final int MAX_WAKE_UTTERANCE_SAMPLES = SAMPLE_RATE * 8;
    /**
     * When a command capture hears no final text within 12 s, it takes whatever partial text the
     * recognizer holds.
     */
    private static final long COMMAND_TIMEOUT = 12_000L;
    /**
     * Delay after playback ends before the microphone reopens, so the end of spoken output is not
     * recognized as input.
     */
    private static final long SPEECH_TAIL = 500L;
    /**
     * Static lock shared by all instances, so two copies into the same model directory never
     * overlap.
     */
    private static final Object MODEL_STORAGE = new Object();
    private static final Locale TURKISH = Locale.forLanguageTag("tr-TR");
    private static final DateTimeFormatter DAY =
            DateTimeFormatter.ofPattern("d MMMM uuuu EEEE", TURKISH);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm", TURKISH);
    /**
     * Used both for the spoken output and for the audio focus request, so the focus matches what
     * is played.
     */
    private static final AudioAttributes SPOKEN = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();

    /**
     * PROMPT means a question is being spoken and an answer is expected next; REPLY means a final
     * answer is being spoken, after which listening returns to WAKE.
     */
    private enum Phase { PREPARING, WAKE, PROMPT, COMMAND, REPLY, STOPPED }

    /**
     * Covers the gap between startForegroundService and onStartCommand, so state() already reports
     * enabled and start() does not launch twice.
     */
    private static boolean starting;
    /**
     * Set by other parts of the app while they play audio; while either flag is true, capture
     * stays closed.
     */
    private static boolean manualAudio;
    private static boolean scheduledAudio;
    private static ReminderWakeService instance;
    private static Runnable stateListener;
    /**
     * Last message for the user, empty when there is none; state() reports it.
     */
    private static String error = "";
    /**
     * Elapsed-realtime instant before which capture stays closed after that playback stops; it is
     * 0 while the playback is active.
     */
    private static long manualTailUntil;
    private static long scheduledTailUntil;

    /**
     * Every change to phase and to the instance fields happens on this thread; the worker only
     * posts results back to it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Because the executor is single-threaded, a new capture task cannot start until the previous
     * capture loop has returned.
     */
    private final ExecutorService audioWorker = Executors.newSingleThreadExecutor();
    private final Object recorderLock = new Object();
    private final Runnable checkAudio = this::refreshInput;
    private final Runnable voiceTimeout = () -> stopWithError(
            "Türkçe ses hazırlanamadı. Telefonun konuşma sentezi ayarlarını kontrol et.");
    private final Runnable modelTimeout = () -> stopWithError(
            "Türkçe tanıma modeli hazırlanamadı. Dinlemeyi yeniden başlat.");
    /**
     * Reads utterance at the moment it fires, so it ends whichever utterance is current;
     * finishSpeech ignores a null id.
     */
    private final Runnable utteranceTimeout = () -> finishSpeech(this.utterance, false);

    private Model model;
    private TextToSpeech voice;
    private PowerManager.WakeLock wakeLock;
    private AudioFocusRequest focus;
    private Phase phase = Phase.PREPARING;
    private boolean foreground;
    private boolean modelReady;
    private boolean voiceReady;
    /**
     * Elapsed-realtime instant before which refreshInput keeps capture closed; it is used for the
     * speech tail and for the back-off after a failure.
     */
    private long resumeAfter;
    /**
     * Incremented by stopCapture; a capture task and each result it posts carry the value read
     * when the task started, and they are dropped once it differs.
     */
    private volatile long captureToken;
    /**
     * Phase the running capture was started for, or null; lets refreshInput skip restarting a
     * capture that is already listening for the current phase.
     */
    private Phase capturing;
    /**
     * Guarded by recorderLock, so the main thread can stop it while the worker is reading from it.
     */
    private AudioRecord recorder;
    private LockedReminderCommand.Conversation command;
    /**
     * True from the wake word until the dialogue ends; mirrored to ReminderPlaybackService through
     * setConversation.
     */
    private boolean conversation;
    /**
     * Consecutive capture failures; three in a row stop the service, and 3 s of good audio resets
     * the count.
     */
    private int captureErrors;
    private String utterance;
    private int utteranceNumber;
    /**
     * Account that was active at start; if a later lookup differs, listening stops instead of
     * saving reminders to another account.
     */
    private String accountId;

    /**
     * Checks the permission and the account before launching, so a failure shows up as an error in
     * state() instead of a service that stops itself at once.
     */
    static void start(Context context) {
        if (starting || instance != null) return;
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            error = "Kilit ekranında dinleme için mikrofon izni gerekiyor.";
            notifyState();
            return;
        }
        if (ReminderStore.accountId(context) == null) {
            error = "Sesli ekleme için önce Obtebex hesabını aç.";
            notifyState();
            return;
        }
        starting = true;
        error = "";
        notifyState();
        // startForegroundService can be refused, for example while the app is in the background;
        // starting is then reset so a later call can try again.
        try {
            context.startForegroundService(new Intent(context, ReminderWakeService.class)
                    .setAction(ACTION_START));
        } catch (IllegalStateException | SecurityException ignored) {
            starting = false;
            error = "Dinlemeyi başlatmak için uygulama açıkken yeniden dene.";
            notifyState();
        }
    }

    /**
     * If the service object exists it tears itself down through stopListening; otherwise a launch
     * that is still pending is cancelled with stopService.
     */
    static void stop(Context context) {
        starting = false;
        error = "";
        if (instance != null) instance.stopListening();
        else context.stopService(new Intent(context, ReminderWakeService.class));
        notifyState();
    }

    static JSONObject state(Context context) {
        JSONObject state = new JSONObject();
        try {
            // Example: just after start() the flag starting alone makes enabled true, while ready
            // stays false until both the model and the voice have loaded.
            boolean enabled = starting || (instance != null && instance.foreground && instance.phase != Phase.STOPPED);
            state.put("enabled", enabled);
            state.put("ready", enabled && instance != null &&
                    instance.modelReady && instance.voiceReady);
            state.put("error", error);
        } catch (JSONException ignored) {
        }
        return state;
    }

    static void listenForState(Runnable listener) {
        stateListener = listener;
    }

    /**
     * Unlike the scheduled flag, turning manual playback on in the middle of a dialogue abandons
     * that dialogue.
     */
    static void setManualAudio(boolean active) {
        manualAudio = active;
        // Example: clearing the flag at elapsed time 10,000 ms sets the tail to 10,500, so capture
        // reopens 500 ms later.
        manualTailUntil = active ? 0L : SystemClock.elapsedRealtime() + SPEECH_TAIL;
        if (instance == null) return;
        if (active && instance.conversation) instance.returnToWake();
        else instance.refreshInput();
    }

    static void setScheduledAudio(boolean active) {
        scheduledAudio = active;
        scheduledTailUntil = active ? 0L : SystemClock.elapsedRealtime() + SPEECH_TAIL;
        if (instance != null) instance.refreshInput();
    }

    /**
     * The listener runs on whatever thread calls this; inside the service that is always the main
     * thread.
     */
    private static void notifyState() {
        if (stateListener != null) stateListener.run();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here, before onStartCommand runs, makes start() ignore further calls.
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system delivers a null intent when it restarts the service; that case and the
        // notification's stop action both tear the service down.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            stop(this);
            return START_NOT_STICKY;
        }
        // Repeated start intents while already in the foreground, or intents that arrive after a
        // stop, are ignored.
        if (foreground || phase == Phase.STOPPED) return START_NOT_STICKY;

        accountId = ReminderStore.accountId(this);
        try {
            // startForeground has to follow startForegroundService promptly; on API 30 and later
            // the microphone type is passed so recording is allowed in the background.
            Notification notification = notification(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            foreground = true;
        } catch (IllegalStateException | SecurityException error) {
            stopWithError("Android mikrofonu açamadı. Uygulama açıkken izni kontrol edip tekrar dene.");
            return START_NOT_STICKY;
        }
        starting = false;
        if (accountId == null) {
            stopWithError("Sesli ekleme için önce Obtebex hesabını aç.");
            return START_NOT_STICKY;
        }
        notifyState();

        // A partial wake lock keeps the CPU running with the screen off; because it is not
        // reference counted, the single release in stopListening frees it.
        wakeLock = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "obtebex:reminder-listening");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();

        // The model loads on the worker while the text-to-speech engine starts on the main thread;
        // whichever finishes second arms listening through armWhenReady.
        audioWorker.execute(this::loadModel);
        try {
            voice = new TextToSpeech(this, status -> main.post(() -> prepareVoice(status)));
        } catch (RuntimeException error) {
            stopWithError("Türkçe ses hazırlanamadı. Telefonun konuşma sentezi ayarlarını kontrol et.");
            return START_NOT_STICKY;
        }
        // Both timeouts are removed when their part succeeds; otherwise they stop the service with
        // a message.
        main.postDelayed(voiceTimeout, 20_000L);
        main.postDelayed(modelTimeout, 90_000L);
        return START_NOT_STICKY;
    }

    /**
     * Builds the persistent notification; ready chooses between the listening and the preparing
     * text.
     */
    private Notification notification(boolean ready) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel is created only once, with low importance and no sound, vibration or badge,
        // so updates to this notification stay silent.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.wake_notification_title), NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        // The stop button sends ACTION_STOP back to this service, and onStartCommand handles it.
        Intent stop = new Intent(this, ReminderWakeService.class).setAction(ACTION_STOP);
        PendingIntent stopAction = PendingIntent.getService(this, 0, stop,
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.wake_notification_title))
                .setContentText(getString(ready ? R.string.wake_notification_listening
                        : R.string.wake_notification_preparing))
                .setContentIntent(MainActivity.openReminderIntent(this, null))
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setOngoing(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, R.drawable.ic_notification),
                        getString(R.string.wake_notification_stop),
                        stopAction
                ).build());
        // On API 31 and later this shows the notification at once instead of letting the system
        // delay it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return builder.build();
    }

    /**
     * Runs on the worker thread; the model field is written here and read later by capture on the
     * same thread.
     */
    private void loadModel() {
        try {
            model = new Model(prepareModel().getAbsolutePath());
            main.post(() -> {
                // A stop during loading leaves modelReady unset; the loaded model is still closed
                // in onDestroy.
                if (phase == Phase.STOPPED) return;
                main.removeCallbacks(modelTimeout);
                modelReady = true;
                armWhenReady();
            });
        } catch (IOException | RuntimeException | LinkageError error) {
            main.post(() -> stopWithError("Türkçe tanıma modeli açılamadı. Uygulama dosyalarını kontrol et."));
        }
    }

    /**
     * Reads the model version from the first line of the bundled uuid asset and copies the bundle
     * into a directory named after that version, so a new bundle never mixes with old files.
     */
    private File prepareModel() throws IOException {
        AssetManager assets = getAssets();
        String version;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                assets.open(MODEL_ASSET + "/uuid"), StandardCharsets.UTF_8))) {
            version = reader.readLine();
        }
        // Only 1 to 100 letters, digits, dots, underscores and hyphens are accepted, so the
        // version cannot lead the directory name out of the no-backup folder.
        if (version == null || !version.matches("[a-zA-Z0-9._-]{1,100}")) {
            throw new IOException("Invalid model version");
        }
        synchronized (MODEL_STORAGE) {
            File target = new File(getNoBackupFilesDir(), MODEL_ASSET + "-" + version);
            File marker = new File(target, "uuid");
            // The marker is created only after every file is copied, so an interrupted copy leaves
            // no marker and is repeated on the next start.
            if (!marker.isFile()) {
                copyAssetTree(assets, MODEL_ASSET, target);
                if (!marker.createNewFile()) throw new IOException("Model marker already exists");
            }
            return target;
        }
    }

    /**
     * An asset path that lists children is treated as a directory and copied recursively; any
     * other path is streamed as a file in 32 KB chunks. Entries named uuid are skipped at every
     * level, so only prepareModel writes the marker.
     */
    private static void copyAssetTree(AssetManager assets, String path, File target)
            throws IOException {
        String[] children = assets.list(path);
        if (children != null && children.length > 0) {
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("Could not create model directory");
            }
            for (String child : children) {
                if (!"uuid".equals(child)) {
                    copyAssetTree(assets, path + '/' + child, new File(target, child));
                }
            }
            return;
        }

        try (InputStream input = assets.open(path, AssetManager.ACCESS_STREAMING);
             FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        }
    }

    /**
     * Runs on the main thread with the engine's init status, and ignores a callback that arrives
     * after a stop or after a failed engine construction.
     */
    private void prepareVoice(int status) {
        if (phase == Phase.STOPPED || voice == null) return;
        main.removeCallbacks(voiceTimeout);
        Voice selected = null;
        if (status == TextToSpeech.SUCCESS) {
            Set<Voice> installed = voice.getVoices();
            // Keeps installed Turkish voices that need no network and are not flagged as not
            // installed, then takes the one with the highest quality; if none is left, the service
            // stops with a message.
            if (installed != null) selected = installed.stream()
                    .filter(candidate -> "tr".equals(candidate.getLocale().getLanguage()) &&
                            !candidate.isNetworkConnectionRequired())
                    .filter(candidate -> candidate.getFeatures() == null ||
                            !candidate.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED))
                    .max(Comparator.comparingInt(Voice::getQuality))
                    .orElse(null);
        }
        if (selected == null || voice.setVoice(selected) != TextToSpeech.SUCCESS) {
            stopWithError("Kilit ekranındaki yanıtlar için telefonun konuşma sentezi ayarlarından "
                    + "çevrimdışı Türkçe sesi indir.");
            return;
        }
        voice.setAudioAttributes(SPOKEN);
        // Progress callbacks arrive on the engine's own thread, so they are posted to main before
        // they touch any state.
        voice.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {
            }

            @Override public void onDone(String id) {
                main.post(() -> finishSpeech(id, true));
            }

            @Override public void onError(String id) {
                main.post(() -> finishSpeech(id, false));
            }
        });
        voiceReady = true;
        armWhenReady();
    }

    /**
     * Called after each of the two loads finishes; only the later one passes the check and moves
     * PREPARING to WAKE.
     */
    private void armWhenReady() {
        if (!modelReady || !voiceReady || phase != Phase.PREPARING) return;
        phase = Phase.WAKE;
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Changes the notification text to listening only when notifications are enabled.
        if (manager.areNotificationsEnabled()) {
            manager.notify(NOTIFICATION_ID, notification(true));
        }
        notifyState();
        refreshInput();
    }

    /**
     * Decides whether a capture should run now and, if so, starts one for the current phase.
     * Capture runs only in WAKE or COMMAND, never while speech is playing.
     */
    private void refreshInput() {
        main.removeCallbacks(checkAudio);
        if (phase != Phase.WAKE && phase != Phase.COMMAND) return;
        if (!Objects.equals(accountId, ReminderStore.accountId(this))) {
            stopWithError("Obtebex hesabı değişti. Kilit ekranında dinlemeyi yeniden aç.");
            return;
        }

        // Example: with the manual tail ending in 300 ms and resumeAfter already past, until is
        // 300, so capture stays closed and this method runs again after 300 ms.
        long until = Math.max(manualTailUntil, Math.max(scheduledTailUntil, resumeAfter))
                - SystemClock.elapsedRealtime();
        if (manualAudio || scheduledAudio || until > 0L) {
            stopCapture();
            // While a playback flag is still set, nothing is scheduled; the setter calls
            // refreshInput again when the flag is cleared.
            if (!manualAudio && !scheduledAudio) main.postDelayed(checkAudio, until);
            return;
        }
        if (capturing == phase) return;

        stopCapture();
        Phase active = phase;
        capturing = active;
        // Read after stopCapture has incremented it, so the new task holds the current token.
        long token = captureToken;
        audioWorker.execute(() -> capture(active, token));
    }

    /**
     * Incrementing the token first makes the worker's checks fail; stopping the recorder then lets
     * a read that is waiting return so the loop can exit.
     */
    private void stopCapture() {
        if (capturing == null) return;
        captureToken++;
        capturing = null;
        synchronized (recorderLock) {
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }

    /**
     * Runs on the worker. It opens the microphone, feeds 100 ms frames to the recognizer, and
     * posts one result or one failure to the main thread unless the token has changed.
     */
    private void capture(Phase active, long token) {
        if (token != captureToken) return;
        int minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) {
            main.post(() -> captureFailed(token));
            return;
        }
        AudioRecord input = null;
        // In WAKE mode the recognizer uses the limited grammar and reports word timings, which
        // isWakeCandidate needs; in COMMAND mode it uses the full vocabulary.
        try (Recognizer recognizer = active == Phase.WAKE
                ? new Recognizer(model, SAMPLE_RATE, WAKE_GRAMMAR)
                : new Recognizer(model, SAMPLE_RATE)) {
            if (active == Phase.WAKE) recognizer.setWords(true);
            input = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minimum, FRAME_SAMPLES * 2 * 4));
            // The token is checked again under the lock, so a stopCapture that ran while the
            // recorder was being built cannot leave an unseen recorder running.
            synchronized (recorderLock) {
                if (token != captureToken) return;
                if (input.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new IOException("Microphone could not initialize");
                }
                recorder = input;
                input.startRecording();
                if (input.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IOException("Microphone did not start");
                }
            }
            main.post(() -> {
                // Clears the reopening message once the microphone has started again after a
                // failure.
                if (token == captureToken && "Mikrofon yeniden açılıyor.".equals(error)) {
                    error = "";
                    notifyState();
                }
            });

            short[] samples = new short[FRAME_SAMPLES];
            short[] wakeSamples = active == Phase.WAKE
                    ? new short[MAX_WAKE_UTTERANCE_SAMPLES] : null;
            int wakeCount = 0;
            long startedAt = SystemClock.elapsedRealtime();
            long deadline = startedAt + COMMAND_TIMEOUT;
            boolean healthy = false;
            while (true) {
                if (token != captureToken) return;
                // The read blocks; a read of 0 samples still pauses 20 ms so the loop does
                // not spin.
                int read = input.read(samples, 0, samples.length, AudioRecord.READ_BLOCKING);
                if (token != captureToken) return;
                if (read < 0) throw new IOException("Microphone stopped");
                if (read == 0) SystemClock.sleep(20L);
                // After 3 s of audio, the capture counts as healthy and the main thread resets
                // captureErrors.
                if (!healthy && read > 0 && SystemClock.elapsedRealtime() - startedAt >= 3_000L) {
                    healthy = true;
                    main.post(() -> {
                        if (token == captureToken) captureErrors = 0;
                    });
                }
                // Example: when 127,000 samples are stored and 1,600 more arrive, they do not fit,
                // so wakeCount becomes -1 and this utterance can no longer confirm a wake.
                if (read > 0 && wakeSamples != null && wakeCount >= 0) {
                    if (read > wakeSamples.length - wakeCount) {
                        wakeCount = -1;
                    } else {
                        System.arraycopy(samples, 0, wakeSamples, wakeCount, read);
                        wakeCount += read;
                    }
                }
                if (read > 0 && recognizer.acceptWaveForm(samples, read)) {
                    JSONObject decoded = new JSONObject(recognizer.getResult());
                    String finalText = decoded.optString("text", "").trim();
                    // A wake needs all three: an intact buffer, a single confident word from the
                    // limited grammar, and the same text when the full vocabulary decodes the
                    // buffered audio.
                    boolean detectedWake = active == Phase.WAKE && wakeCount > 0 &&
                            isWakeCandidate(decoded) &&
                            confirmsWakeUtterance(model, wakeSamples, wakeCount);
                    // Reset at every final result, so the buffer and an overflow mark cover only
                    // the utterance that follows.
                    wakeCount = 0;
                    if (detectedWake || active == Phase.COMMAND && !finalText.isEmpty()) {
                        main.post(() -> captureResult(active, token, finalText));
                        return;
                    }
                }
                // Reached only in COMMAND mode without a final result; the text may be empty, and
                // captureResult then lets the conversation handle it.
                if (active == Phase.COMMAND && SystemClock.elapsedRealtime() >= deadline) {
                    String finalText = new JSONObject(recognizer.getFinalResult())
                            .optString("text", "").trim();
                    main.post(() -> captureResult(active, token, finalText));
                    return;
                }
            }
        } catch (IOException | JSONException | RuntimeException | LinkageError error) {
            main.post(() -> captureFailed(token));
        } finally {
            // Runs on every exit path; the recorder is released here, and recorder is cleared only
            // if it still points at this input.
            synchronized (recorderLock) {
                if (recorder == input) recorder = null;
                if (input != null) input.release();
            }
        }
    }

    /**
     * Example: text "takvim" with a single word of confidence 0.9 spanning 1.2 s to 1.6 s gives a
     * duration of 0.4 s and passes; confidence 0.8 or a duration of 0.2 s fails.
     */
    private static boolean isWakeCandidate(JSONObject decoded) {
        if (!WAKE_WORD.equals(decoded.optString("text", "").trim().toLowerCase(TURKISH))) {
            return false;
        }
        JSONArray words = decoded.optJSONArray("result");
        if (words == null || words.length() != 1) return false;
        JSONObject word = words.optJSONObject(0);
        if (word == null || !WAKE_WORD.equals(word.optString("word"))) return false;
        double confidence = word.optDouble("conf", 0.0);
        double duration = word.optDouble("end", 0.0) - word.optDouble("start", 0.0);
        return confidence >= 0.85 && duration >= 0.24 && duration <= 2.0;
    }

    // Re-decodes the buffered audio with the full vocabulary to reject false wake-word matches.
    private static boolean confirmsWakeUtterance(Model model, short[] samples, int count)
            throws IOException, JSONException {
        try (Recognizer verifier = new Recognizer(model, SAMPLE_RATE)) {
            short[] frame = new short[FRAME_SAMPLES];
            StringBuilder transcript = new StringBuilder();
            // Example: with count 4,000 the audio is fed as frames of 1,600, 1,600 and 800
            // samples, then the final result is added.
            for (int offset = 0; offset < count; offset += frame.length) {
                int read = Math.min(frame.length, count - offset);
                System.arraycopy(samples, offset, frame, 0, read);
                if (verifier.acceptWaveForm(frame, read)) {
                    appendRecognizedText(transcript, verifier.getResult());
                }
            }
            appendRecognizedText(transcript, verifier.getFinalResult());
            return WAKE_WORD.equals(transcript.toString().toLowerCase(TURKISH));
        }
    }

    /**
     * Joins non-empty texts with single spaces, so the transcript matches the wake word only when
     * it is the only word recognized.
     */
    private static void appendRecognizedText(StringBuilder transcript, String result)
            throws JSONException {
        String text = new JSONObject(result).optString("text", "").trim();
        if (text.isEmpty()) return;
        if (transcript.length() > 0) transcript.append(' ');
        transcript.append(text);
    }

    /**
     * Example: a first or second failure shows the reopening message and retries after 1.5 s; the
     * third failure, or a revoked permission, stops the service.
     */
    private void captureFailed(long token) {
        if (token != captureToken || phase == Phase.STOPPED) return;
        stopCapture();
        if (++captureErrors >= 3 ||
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            stopWithError("Mikrofon açılamadı. Mikrofon erişimini kontrol edip dinlemeyi yeniden başlat.");
            return;
        }
        error = "Mikrofon yeniden açılıyor.";
        notifyState();
        // A failure during a dialogue abandons it, and the retry listens for the wake word.
        if (conversation) returnToWake();
        resumeAfter = SystemClock.elapsedRealtime() + 1_500L;
        refreshInput();
    }

    /**
     * Handles a finished capture: a wake starts a new dialogue, and command text is passed to the
     * conversation, which either asks again or confirms a reminder to save.
     */
    private void captureResult(Phase active, long token, String text) {
        // Drops results from stale captures, from a phase that has changed, and results that
        // arrive after playback started.
        if (token != captureToken || phase != active || manualAudio || scheduledAudio) return;
        stopCapture();
        captureErrors = 0;
        if (!Objects.equals(accountId, ReminderStore.accountId(this))) {
            stopWithError("Obtebex hesabı değişti. Kilit ekranında dinlemeyi yeniden aç.");
            return;
        }
        if (active == Phase.WAKE) {
            command = new LockedReminderCommand.Conversation();
            setConversation(true);
            // The follow-up flag makes the speech end in PROMPT and then COMMAND, so the answer is
            // captured next.
            speak("Neyi hatırlatmamı istersin?", true);
            return;
        }
        if (command == null) {
            returnToWake();
            return;
        }

        ZonedDateTime now = ZonedDateTime.now();
        LockedReminderCommand.Turn turn = command.accept(text, now);
        // With no confirmed reminder yet, the turn's message is spoken, and turn.listen decides
        // whether another answer is captured.
        if (turn.confirmed == null) {
            speak(turn.message, turn.listen);
            return;
        }
        command = null;
        String id = null;
        try {
            // An exception is handled like a null id, so the user hears that saving failed.
            id = ReminderStore.createFromVoice(this, accountId, turn.confirmed);
        } catch (RuntimeException ignored) {
        }
        if (id == null) {
            speak("Anımsatıcıyı kaydedemedim. Uygulamayı açıp tekrar dene.", false);
            return;
        }
        ZonedDateTime due = Instant.ofEpochMilli(turn.confirmed.dueAt).atZone(now.getZone());
        // Example: a one-time reminder reads as the date with weekday followed by the time, and a
        // daily one reads as every day followed by the time.
        String when = turn.confirmed.dailyZone == null
                ? DAY.format(due) + " günü saat " + TIME.format(due)
                : "Her gün saat " + TIME.format(due);
        String message = "Tamam. " + when + " için “" + turn.confirmed.title +
                "” anımsatıcısını bu cihaza kaydettim.";
        // Without exact-alarm scheduling, the message adds a request to grant that permission in
        // the app.
        if (!ReminderStore.canScheduleExact(this)) {
            message += " Telefon kilitliyken vaktinde okuyabilmem için uygulamadan zamanlama iznini aç.";
        }
        speak(message, false);
    }

    /**
     * Stops capture, moves to PROMPT or REPLY, and plays the text under transient audio focus;
     * every outcome ends in finishSpeech for this id.
     */
    private void speak(String text, boolean followUp) {
        stopCapture();
        phase = followUp ? Phase.PROMPT : Phase.REPLY;
        // A fresh id for each call lets finishSpeech ignore callbacks from earlier utterances.
        String id = "wake-" + (++utteranceNumber);
        utterance = id;
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(SPOKEN)
                .setOnAudioFocusChangeListener(change -> {
                    if (change == AudioManager.AUDIOFOCUS_LOSS ||
                            change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        finishSpeech(id, false);
                    }
                }, main)
                .build();
        // If focus is denied, the && skips voice.speak, and a rejected speak is handled the same
        // way as a denied focus.
        boolean accepted = getSystemService(AudioManager.class).requestAudioFocus(focus) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED &&
                voice.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) !=
                        TextToSpeech.ERROR;
        if (accepted) {
            // Example: a 200-character reply gets max(15,000, 30,000) = 30 s before it is cut off.
            main.postDelayed(utteranceTimeout,
                    Math.max(15_000L, text.length() * 150L));
        } else {
            finishSpeech(id, false);
        }
    }

    /**
     * Ends the current utterance: only a successful PROMPT goes on to COMMAND listening after the
     * speech tail; a failure or a finished REPLY returns to wake listening.
     */
    private void finishSpeech(String id, boolean ok) {
        if (id == null || !id.equals(utterance)) return;
        boolean followUp = ok && phase == Phase.PROMPT;
        clearSpeech();
        String current = ok ? "" : "Telefonun Türkçe sesi şu anda yanıt veremiyor.";
        if (!current.equals(error)) {
            error = current;
            notifyState();
        }
        if (followUp) {
            phase = Phase.COMMAND;
            resumeAfter = SystemClock.elapsedRealtime() + SPEECH_TAIL;
            refreshInput();
        } else {
            returnToWake();
        }
    }

    /**
     * Stops any playback in progress and gives up audio focus, so no focus callback from it can
     * act later.
     */
    private void clearSpeech() {
        utterance = null;
        main.removeCallbacks(utteranceTimeout);
        if (voice != null) voice.stop();
        if (focus != null) {
            getSystemService(AudioManager.class).abandonAudioFocusRequest(focus);
            focus = null;
        }
    }

    /**
     * Only real changes reach ReminderPlaybackService, so repeated calls do not notify it again.
     */
    private void setConversation(boolean active) {
        if (conversation == active) return;
        conversation = active;
        ReminderPlaybackService.setWakeConversation(active);
    }

    /**
     * Drops any capture, speech and dialogue, then listens for the wake word again after the
     * speech tail.
     */
    private void returnToWake() {
        stopCapture();
        clearSpeech();
        command = null;
        setConversation(false);
        phase = Phase.WAKE;
        resumeAfter = SystemClock.elapsedRealtime() + SPEECH_TAIL;
        refreshInput();
    }

    /**
     * Keeps the first error, because calls after the stop are ignored.
     */
    private void stopWithError(String message) {
        if (phase == Phase.STOPPED) return;
        error = message;
        stopListening();
    }

    /**
     * Idempotent teardown; every later callback checks for STOPPED or a changed token and does
     * nothing.
     */
    private void stopListening() {
        if (phase == Phase.STOPPED) return;
        phase = Phase.STOPPED;
        starting = false;
        stopCapture();
        clearSpeech();
        command = null;
        setConversation(false);
        // Removes every pending main-thread task, including the timeouts and a scheduled
        // checkAudio.
        main.removeCallbacksAndMessages(null);
        if (foreground) {
            foreground = false;
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        stopSelf();
        notifyState();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stops listening if nothing has done so yet, then shuts down the voice and the worker.
     */
    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        stopListening();
        if (voice != null) voice.shutdown();
        // The model is closed on the worker, so this runs only after a capture still using it has
        // returned.
        audioWorker.execute(() -> {
            if (model != null) model.close();
        });
        audioWorker.shutdown();
        super.onDestroy();
    }
}
