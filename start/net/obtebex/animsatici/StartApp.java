/*
 * The app's start on the Robolectric host. It plays the device (permissions, an offline Turkish
 * voice, a speech recognition service, the microphone, the alarm clock) and launches MainActivity
 * as the launcher does. The site at BuildConfig.OBTEBEX_ORIGIN is an outside server that can't be
 * had here, so the lines of a steps file stand in for the page: each calls the bridge as the
 * page's script would, or plays the device. Run it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dsteps=FILE]
 */
package net.obtebex.animsatici;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.speech.RecognitionService;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartApp.PageWebView.class, StartApp.HostTextToSpeech.class})
public class StartApp {
    private static final Locale TURKISH = Locale.forLanguageTag("tr-TR");

    /**
     * Prints every script that the app evaluates on the page, its events.
     */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println("  page event: " + script);
            // Calling super keeps ShadowWebView's own bookkeeping of evaluated scripts.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * An engine that holds each utterance until the spoken step completes it.
     */
    @Implements(TextToSpeech.class)
    public static class HostTextToSpeech extends ShadowTextToSpeech {
        /**
         * Every engine created in the run, in creation order; static so that spoken() and settle()
         * can reach engines the app built itself.
         */
        static final List<HostTextToSpeech> engines = new ArrayList<>();
        /**
         * Utterances not yet completed, each as its text and its utterance id, which may be null.
         */
        final List<String[]> pending = new ArrayList<>();
        /**
         * Set once settle() has delivered onInit, so each engine's listener fires only once.
         */
        boolean initialized;

        @Implementation
        @Override
        protected void __constructor__(Context context, TextToSpeech.OnInitListener listener,
                String engine, String packageName, boolean useFallback) {
            // The base constructor runs first, so the shadow stores the init listener that
            // settle() later invokes.
            super.__constructor__(context, listener, engine, packageName, useFallback);
            engines.add(this);
        }

        @Implementation
        @Override
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            if (isShutdown()) return TextToSpeech.ERROR;
            // QUEUE_FLUSH drops whatever was still waiting; any other mode appends.
            if (queueMode == TextToSpeech.QUEUE_FLUSH) pending.clear();
            // super.speak isn't called here, so the base shadow's record of spoken text isn't set
            // by this method.
            pending.add(new String[] {text.toString(), utteranceId});
            return TextToSpeech.SUCCESS;
        }

        @Implementation
        @Override
        protected int stop() {
            // Stopping discards queued utterances without firing onDone for them.
            pending.clear();
            return super.stop();
        }
    }

    /**
     * The device's microphone: it gives what was said, waiting a moment for it as a live source
     * does.
     */
    public static class Microphone extends LinkedBlockingQueue<Short>
            implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Says the text in the audio encoding of the Vosk stand-in in stubs/, then silence.
         */
        public void say(String text) {
            // Each character becomes 1,600 samples of its char code, followed by 8,000 zero
            // samples; a four-letter word thus queues 4 × 1,600 + 8,000 = 14,400 samples.
            for (char letter : text.toCharArray()) {
                for (int i = 0; i < 1_600; i++) add((short) letter);
            }
            for (int i = 0; i < 8_000; i++) add((short) 0);
        }

        /**
         * Returns the number of samples copied, which is 0 when nothing arrived within 100 ms.
         */
        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            int read = 0;
            try {
                // The first sample is waited for up to 100 ms; later ones take only what is
                // already queued, so a read returns as soon as the queue runs dry.
                Short sample = poll(100, TimeUnit.MILLISECONDS);
                // Stops at size and leaves the rest for the next read; a further sample is only
                // polled while room remains, so none is taken and lost.
                while (sample != null && read < size) {
                    data[offset + read++] = sample;
                    if (read < size) sample = poll();
                }
            } catch (InterruptedException stopped) {
                // Restores the interrupt flag so the reading thread can see the request to stop;
                // the count read so far is still returned.
                Thread.currentThread().interrupt();
            }
            return read;
        }
    }

    /**
     * Installs the device's speech recognition service, which SpeechRecognizer looks for.
     */
    static void addRecognitionService(Application app) {
        // A component that exists only in the package manager's records; giving it the
        // RecognitionService.SERVICE_INTERFACE filter lets a query for that intent find one.
        ComponentName recognition = new ComponentName("com.android.host", "com.android.host.Recognition");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognition);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognition,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    private final Application app = RuntimeEnvironment.getApplication();
    // Running services keyed by class name, so repeated starts reuse one controller and stops can
    // find it.
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Microphone microphone = new Microphone();
    private ActivityController<MainActivity> activity;
    // Kept as Object because call() reaches its methods by reflection.
    private Object bridge;
    // Rises with every delivered start command, so each one gets a distinct start id.
    private int startId;

    @Test
    public void start() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        // Allows exact alarms, so the app can schedule the ones the alarm step later fires.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ShadowTextToSpeech.addLanguageAvailability(TURKISH);
        ShadowTextToSpeech.addVoice(new Voice("tr-TR-offline", TURKISH, Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL, false, null));
        addRecognitionService(app);
        ShadowAudioRecord.setSource(microphone);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Istanbul"));
        // The host clock starts at the real time, as ZonedDateTime.now() in the app reads it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - ShadowSystem.currentTimeMillis()));

        // setup() takes the activity through create, start and resume, so the page load has
        // already been requested.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = (WebView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        bridge = shadowOf(web).getJavascriptInterface(MainActivity.BRIDGE);
        System.out.println("loaded " + shadowOf(web).getLastLoadedUrl());
        // Settles at once, so engines and services started during launch are ready before the
        // first step.
        settle();

        String steps = System.getProperty("steps");
        // With no -Dsteps or a blank one, the default page-steps file is read, resolved against
        // the working directory.
        if (steps == null || steps.isBlank()) steps = "stubs/page-steps.txt";
        for (String line : Files.readAllLines(Path.of(steps))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // The first word is the command and the rest, possibly empty, its argument; for bridge
            // calls that argument must be a JSON array.
            String[] step = line.split("\\s+", 2);
            String rest = step.length > 1 ? step[1] : "";
            switch (step[0]) {
                case "alarm" -> alarm();
                case "spoken" -> spoken();
                case "notification" -> notification(rest);
                case "mic" -> mic(rest);
                // wait takes milliseconds, so "wait 1500" passes 15 slices of 100 ms.
                case "wait" -> pass(Long.parseLong(rest));
                // Any other first word is a bridge method name; for example "startWake []" calls
                // it with no arguments.
                default -> System.out.println("  returned " + call(step[0], new JSONArray(rest)));
            }
        }
    }

    /**
     * Calls a bridge method from another thread, as the WebView does, while the main looper runs.
     */
    private Object call(String name, JSONArray values) throws Exception {
        for (Method method : bridge.getClass().getMethods()) {
            // Methods are matched only by name and argument count, so the first public match found
            // is used.
            if (!method.getName().equals(name) || method.getParameterCount() != values.length()) continue;
            Object[] args = new Object[values.length()];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                // JSON null becomes null, long parameters get a long, and every other parameter
                // gets the value as a string, so only long and String parameters can be filled.
                args[i] = values.isNull(i) ? null
                        : type == long.class ? values.getLong(i) : values.getString(i);
            }
            method.setAccessible(true);
            FutureTask<Object> task = new FutureTask<>(() -> method.invoke(bridge, args));
            // The method runs on its own thread while the loop below idles the main looper every 2
            // ms, so bridge code that posts to the main thread and waits for it can finish.
            new Thread(task, "JavaBridge").start();
            while (!task.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(2);
            }
            // A failure inside the method comes back wrapped in an ExecutionException.
            Object result = task.get();
            settle();
            return result;
        }
        // Reached when no public method matches both the name and the count.
        throw new IllegalArgumentException("No bridge method " + name + " with " + values.length() + " arguments");
    }

    private void alarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // One alarm is fired per alarm step.
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        if (next == null) {
            System.out.println("  no alarm set");
            return;
        }
        long now = ShadowSystem.currentTimeMillis();
        // Time only moves forward; an alarm already past due fires without moving the clock.
        if (next.triggerAtTime > now) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(next.triggerAtTime - now));
        }
        System.out.println("  fired alarm at " + next.triggerAtTime);
        alarms.fireAlarm(next);
        // Settling runs any services the fired alarm started.
        settle();
    }

    private void spoken() throws Exception {
        // Up to 20 rounds, because completing one utterance can make the app speak again; the loop
        // ends on the first round that finds nothing pending.
        for (int round = 0; round < 20; round++) {
            boolean any = false;
            // An indexed loop, so engines added by callbacks during the pass are still reached.
            for (int i = 0; i < HostTextToSpeech.engines.size(); i++) {
                HostTextToSpeech engine = HostTextToSpeech.engines.get(i);
                while (!engine.pending.isEmpty()) {
                    String[] utterance = engine.pending.remove(0);
                    any = true;
                    System.out.println("  spoken: " + utterance[0]);
                    UtteranceProgressListener listener = engine.getUtteranceProgressListener();
                    // onStart and onDone fire only for utterances that have an id, and only if the
                    // app set a progress listener; either way the text is printed and dropped.
                    if (listener != null && utterance[1] != null) {
                        listener.onStart(utterance[1]);
                        listener.onDone(utterance[1]);
                    }
                }
            }
            settle();
            if (!any) return;
        }
    }

    private void notification(String action) throws Exception {
        StatusBarNotification latest = null;
        for (StatusBarNotification shown : shadowOf(app.getSystemService(NotificationManager.class))
                .getActiveNotifications()) {
            // With >=, a tie on post time goes to the notification later in the returned order.
            if (latest == null || shown.getPostTime() >= latest.getPostTime()) latest = shown;
        }
        if (latest == null) {
            System.out.println("  no notification");
            return;
        }
        Notification shown = latest.getNotification();
        System.out.println("  notification: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        // "tap" sends the content intent; any other word is matched against action button titles,
        // and every button with exactly that title is pressed.
        if (action.equals("tap")) {
            shown.contentIntent.send();
        } else {
            for (Notification.Action button : shown.actions) {
                if (action.contentEquals(button.title)) button.actionIntent.send();
            }
        }
        settle();
        // An activity the PendingIntent opened is handed to the running MainActivity as a new
        // intent, not launched as another instance.
        Intent opened = shadowOf(app).getNextStartedActivity();
        if (opened != null) {
            System.out.println("  opened " + opened.getData());
            activity.newIntent(opened);
            settle();
        }
    }

    private void mic(String text) throws Exception {
        microphone.say(text);
        // Speech lasts as long as its audio; what nobody records by then is lost.
        pass(microphone.size() / 16 + 500);
        // Clearing drops unread audio so it can't carry into the next mic step.
        microphone.clear();
    }

    /**
     * Lets the app's threads and handlers run for that long on the host clock.
     */
    private void pass(long millis) throws Exception {
        // Time moves in slices of at most 100 ms, with a settle after each, so work started
        // mid-wait runs promptly; 250 ms passes as 100, 100 and 50.
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - passed)));
            settle();
        }
    }

    /**
     * Does Android's part after each step: engines finish starting, started services run, and
     * services that stopped are destroyed.
     */
    private void settle() throws Exception {
        // Five rounds, since initialising an engine or starting a service can start more work;
        // each round idles the main looper and sleeps 10 ms of real time for background threads.
        for (int round = 0; round < 5; round++) {
            for (int i = 0; i < HostTextToSpeech.engines.size(); i++) {
                HostTextToSpeech engine = HostTextToSpeech.engines.get(i);
                // Engines already initialised or shut down are skipped, so each listener gets
                // SUCCESS once.
                if (engine.initialized || engine.isShutdown()) continue;
                engine.initialized = true;
                engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                ServiceController<? extends Service> running = services.get(name);
                // The first start of a class builds and creates its service; later starts only
                // hand the new intent to the same instance.
                if (running == null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    running = Robolectric.buildService(type, started).create();
                    services.put(name, running);
                } else {
                    running.withIntent(started);
                }
                // startId counts across all services, not per service.
                running.startCommand(0, ++startId);
            }
            Intent stopped;
            while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
                // An explicit stop destroys the controller and forgets it, so a later start
                // creates a fresh instance.
                ServiceController<? extends Service> running = services.remove(stopped.getComponent().getClassName());
                if (running != null) running.destroy();
            }
            // Services that stopped themselves are destroyed and dropped the same way.
            services.values().removeIf(running -> {
                if (!shadowOf(running.get()).isStoppedBySelf()) return false;
                running.destroy();
                return true;
            });
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
