/*
 * Drives the wake-word path end to end in Robolectric and checks the wake filter on its own. The
 * first test grants microphone and notification permissions, installs a Turkish voice, and feeds
 * audio from StartApp.Microphone. It then loads MainActivity, reaches its JavaScript bridge,
 * starts the wake service from the intent the bridge sent, and speaks a dialogue: a non-wake word
 * gets no reply, and the wake word gets a question. A dated request and a confirmation then land a
 * reminder in the page's voice-create outbox. The second test calls the service's private
 * isWakeCandidate by reflection with hand-built recognition results to pin its thresholds.
 */
package net.obtebex.animsatici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class WakeWordTest {
    private static final Locale TURKISH = Locale.forLanguageTag("tr-TR");
    private final Application app = RuntimeEnvironment.getApplication();
    private final StartApp.Microphone microphone = new StartApp.Microphone();

    /** Says the text in the Vosk stand-in's encoding, then lets the service hear it. */
    private void say(String text) throws Exception {
        microphone.say(text);
        // Polls up to 40 times, 100 ms each, until the service has drained the queued samples,
        // then allows 300 ms more for the result to be handled.
        for (int i = 0; i < 40 && !microphone.isEmpty(); i++) run(100);
        run(300);
    }

    private void run(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // The short real sleep lets the service's background threads run, since idling only moves
        // the main looper; the second idle then runs whatever those threads posted back.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Completes the last utterance as the engine would and returns its text. */
    private String spoken() throws Exception {
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        String text = shadowOf(voice).getLastSpokenText();
        shadowOf(Looper.getMainLooper()).idle();
        run(1_000);
        return text;
    }

    @Test
    public void wakeWordDialogueCreatesReminderForThePage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        ShadowTextToSpeech.addLanguageAvailability(TURKISH);
        ShadowTextToSpeech.addVoice(new Voice("tr", TURKISH, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null));
        ShadowAudioRecord.setSource(microphone);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Istanbul"));
        // Moves the shadow clock up to real wall time, so dates the app computes from now match
        // the ones the hour check further down relies on.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - ShadowSystem.currentTimeMillis()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The bridge is taken from the shadow WebView under MainActivity.BRIDGE, so its methods
        // are called directly rather than from page script.
        MainActivity.PageBridge page = (MainActivity.PageBridge) shadowOf(web).getJavascriptInterface(MainActivity.BRIDGE);
        page.sync("{\"accountId\":\"ayse\",\"reminders\":[]}");

        page.startWake();
        // startWake is expected to have started a service; the test builds that service itself
        // from the recorded intent, since Robolectric doesn't run started services on its own.
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<ReminderWakeService> service =
                Robolectric.buildService(ReminderWakeService.class, started).create().startCommand(0, 1);
        // The shadow engine doesn't call its init listener, so the test reports success by hand.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Waits up to 50 rounds of about 100 ms for the page's wake state to report ready before
        // anything is spoken.
        for (int i = 0; i < 50 && !new JSONObject(page.wakeState()).getBoolean("ready"); i++) run(100);
        assertTrue(new JSONObject(page.wakeState()).getBoolean("ready"));

        say("merhaba");
        // With no utterance after a non-wake word, the service stayed silent.
        assertEquals(null, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        say("takvim");
        assertEquals("Neyi hatırlatmamı istersin?", spoken());
        say("yarın saat dokuzda ilaç al");
        assertTrue(spoken().contains("“ilaç al”. Kaydedeyim mi?"));
        say("evet");
        // The reminder is read back through the bridge's voiceCreates and checked for its title
        // and for a 9 o'clock hour in the default Istanbul zone.
        JSONObject created = new JSONObject(page.voiceCreates()).getJSONArray("reminders").getJSONObject(0);
        assertEquals("ilaç al", created.getString("title"));
        assertEquals(9, java.time.Instant.ofEpochMilli(created.getLong("dueAt")).atZone(TimeZone.getDefault().toZoneId()).getHour());
        // The page must also have been told of the change through an evaluated script carrying the
        // voice-creates kind.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"kind\":\"voice-creates\""));
        page.stopWake();
        service.destroy();
    }

    /** Whether the wake service takes this decoded result as the wake word. */
    private static boolean wakes(String text, double confidence, double start, double end) throws Exception {
        // isWakeCandidate is private and static, so setAccessible is needed and invoke gets null
        // as its receiver.
        java.lang.reflect.Method candidate = ReminderWakeService.class.getDeclaredMethod("isWakeCandidate", JSONObject.class);
        candidate.setAccessible(true);
        JSONObject word = new JSONObject().put("word", text).put("conf", confidence).put("start", start).put("end", end);
        // The argument mirrors a recognizer result: a top-level text plus a result array holding
        // one word with its confidence and its start and end seconds.
        return (Boolean) candidate.invoke(null, new JSONObject().put("text", text).put("result", new org.json.JSONArray().put(word)));
    }

    @Test
    public void wakeWordNeedsConfidenceAndASpokenLength() throws Exception {
        // Confidence 0.85 passes and 0.84 fails; spans of 0.24 s and 2.0 s pass while 0.2 s and
        // 2.1 s fail, so the length bounds lie between those pairs.
        assertTrue(wakes("takvim", 0.85, 0, 0.24));
        assertTrue(wakes("takvim", 0.9, 1.0, 3.0));
        assertFalse(wakes("takvim", 0.84, 1.0, 1.5));
        assertFalse(wakes("takvim", 0.9, 0, 0.2));
        assertFalse(wakes("takvim", 0.9, 1.0, 3.1));
    }
}
