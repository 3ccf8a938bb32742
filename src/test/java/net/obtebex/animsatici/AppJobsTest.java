package net.obtebex.animsatici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppJobsTest.PageEvents.class)
public class AppJobsTest {
    private static final String FIRST = "6f1c2a3b-4d5e-4f60-8a7b-9c0d1e2f3a4b";
    private static final String SECOND = "0a1b2c3d-4e5f-4a6b-8c7d-8e9f0a1b2c3d";

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WebView web;
    private MainActivity.PageBridge page;
    private org.robolectric.android.controller.ServiceController<ReminderPlaybackService> playback;

    /** Keeps every event that the app sends to the page, in order. */
    @Implements(WebView.class)
    public static class PageEvents extends ShadowWebView {
        static final List<JSONObject> sent = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            try {
                sent.add(new JSONObject(script.substring(script.indexOf("(") + 1, script.length() - 1)));
            } catch (org.json.JSONException notAnEvent) {
                throw new AssertionError(script, notAnEvent);
            }
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void launch() {
        PageEvents.sent.clear();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("tr-TR"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        page = (MainActivity.PageBridge) shadowOf(web).getJavascriptInterface(MainActivity.BRIDGE);
    }

    /** The app's static service state outlives a test, so the service ends as Android ends it. */
    @org.junit.After
    public void stopPlayback() {
        if (playback != null) playback.destroy();
    }

    private static String reminders(String account, long revision) {
        return "{\"accountId\":\"" + account + "\",\"reminders\":["
                + "{\"id\":\"" + FIRST + "\",\"title\":\"İlacını al\",\"dueAt\":60000,\"revision\":" + revision + "},"
                + "{\"id\":\"" + SECOND + "\",\"title\":\"Annemi ara\",\"dueAt\":120000,\"revision\":" + revision + "}]}";
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** Fires the next alarm at its time and runs the playback service that it starts. */
    private TextToSpeech fireAlarm() {
        TextToSpeech voice = alarmStartsPlayback();
        shadowOf(Looper.getMainLooper()).idle();
        return voice;
    }

    /** Fires the next alarm and starts its playback service, whose engine is then ready. */
    private TextToSpeech alarmStartsPlayback() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(
                Math.max(0, alarm.triggerAtTime - org.robolectric.shadows.ShadowSystem.currentTimeMillis())));
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        playback = Robolectric.buildService(ReminderPlaybackService.class, started).create().startCommand(0, 1);
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return voice;
    }

    /** The last event of that kind sent to the page. */
    private static JSONObject lastEvent(String kind) {
        for (int i = PageEvents.sent.size() - 1; i >= 0; i--) {
            if (kind.equals(PageEvents.sent.get(i).optString("kind"))) return PageEvents.sent.get(i);
        }
        return null;
    }

    /** The kind, text and error of the events sent since the given count, as the page reads them. */
    private static List<String> speechEventsSince(int count) {
        List<String> events = new ArrayList<>();
        for (JSONObject event : PageEvents.sent.subList(count, PageEvents.sent.size())) {
            events.add(event.optString("kind") + " " + event.opt("text") + " " + event.opt("error"));
        }
        return events;
    }

    private Notification playbackNotification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4401);
    }

    @Test
    public void launchShowsOriginAndNetworkErrorRetries() {
        assertEquals(BuildConfig.OBTEBEX_ORIGIN, shadowOf(web).getLastLoadedUrl());
        WebResourceRequest request = new WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(BuildConfig.OBTEBEX_ORIGIN); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Map.of(); }
        };
        shadowOf(web).getWebViewClient().onReceivedError(web, request, null);
        LinearLayout shown = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.network_error), ((TextView) shown.getChildAt(0)).getText().toString());
        ((Button) shown.getChildAt(1)).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(web, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void syncSetsAlarmKeepsNewerRevisionAndSwitchesAccount() throws Exception {
        assertTrue(page.sync(reminders("ayse", 2)));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(60_000L, alarm.triggerAtTime);
        assertTrue(page.sync(reminders("ayse", 1).replace("İlacını al", "Eski")));
        assertTrue(page.playbackProgress().contains(FIRST));
        assertFalse(page.sync("{bad"));
        assertTrue(page.sync("{\"accountId\":\"mert\",\"reminders\":[]}"));
        assertFalse(page.playbackProgress().contains(FIRST));
        assertTrue(page.sync(reminders("mert", 1)));
        assertTrue(page.verifyAccount("ayse"));
        assertFalse(page.playbackProgress().contains(FIRST));
    }

    @Test
    public void alarmSpeaksDueTitleAndPostsController() throws Exception {
        page.sync(reminders("ayse", 1));
        new ReminderReceiver().onReceive(app, new Intent(ReminderReceiver.ACTION_DUE));
        assertNull(shadowOf(app).getNextStartedService());
        TextToSpeech voice = fireAlarm();
        assertEquals("İlacını al", shadowOf(voice).getLastSpokenText());
        assertEquals("İlacını al", playbackNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        JSONObject first = new JSONObject(page.playbackProgress()).getJSONArray("items").getJSONObject(0);
        assertEquals(1, first.getInt("readCount"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        first = new JSONObject(page.playbackProgress()).getJSONArray("items").getJSONObject(0);
        assertEquals(2, first.getInt("readCount"));
        new ReminderReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void completeActionReachesStoreAndPageAndUndoes() throws Exception {
        page.sync(reminders("ayse", 1));
        fireAlarm();
        for (Notification.Action action : playbackNotification().actions) {
            if ("Tamamlandı".contentEquals(action.title)) action.actionIntent.send();
        }
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject done = new JSONObject(page.completions()).getJSONArray("completions").getJSONObject(0);
        assertEquals(FIRST, done.getString("id"));
        assertEquals(60_000L, done.getLong("dueAt"));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"kind\":\"completions\""));
        assertTrue(page.undoCompletion(FIRST, 60_000L));
        assertEquals(0, new JSONObject(page.completions()).getJSONArray("completions").length());
        playbackNotification().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(FIRST, opened.getStringExtra(MainActivity.EXTRA_REMINDER));
    }

    @Test
    public void refusedTurkishPostponesReadingAndShowsUnavailable() throws Exception {
        page.sync(reminders("ayse", 1));
        ShadowTextToSpeech.reset();
        fireAlarm();
        JSONObject first = new JSONObject(page.playbackProgress()).getJSONArray("items").getJSONObject(0);
        assertEquals(0, first.getInt("readCount"));
        assertEquals(org.robolectric.shadows.ShadowSystem.currentTimeMillis() + 60_000L, first.getLong("nextReadAt"));
        assertEquals(activity.getString(R.string.playback_unavailable),
                playbackNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void wakeWithoutMicrophoneOrAccountReportsError() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.startWake();
        JSONObject state = new JSONObject(page.wakeState());
        assertFalse(state.getBoolean("enabled"));
        assertFalse(state.getString("error").isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pageSpeechEndsUtteranceAndSendsTopRecognitionResult() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        StartApp.addRecognitionService(app);
        int before = PageEvents.sent.size();
        page.speak("Toplantı saat onda");
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Toplantı saat onda", shadowOf(voice).getLastSpokenText());
        assertEquals(List.of("tts-end null null"), speechEventsSince(before));

        page.startRecognition();
        assertEquals("speech-start null null", speechEventsSince(before + 1).get(0));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(List.of("yarın annemi ara", "yarın annemi arar")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        assertEquals(List.of("speech-start null null", "speech-result yarın annemi ara null", "speech-end null null"),
                speechEventsSince(before + 1));
    }

    @Test
    public void pageSpeechReportsErrorsAndDropsBlankOrCancelled() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        int before = PageEvents.sent.size();
        page.startRecognition();
        assertEquals(List.of("speech-error null service-not-allowed", "speech-end null null"), speechEventsSince(before));

        StartApp.addRecognitionService(app);
        page.startRecognition();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(List.of("speech-start null null", "speech-error null no-speech", "speech-end null null"),
                speechEventsSince(before + 2));

        page.startRecognition();
        SpeechRecognizer cancelled = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        before = PageEvents.sent.size();
        page.stopRecognition();
        shadowOf(cancelled).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        page.speak("   ");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), speechEventsSince(before));

        ShadowTextToSpeech.reset();
        page.speak("Merhaba");
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("tts-end null language-not-supported"), speechEventsSince(before));
    }

    @Test
    public void exactAlarmsWaitForPermissionFromSettings() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(page.canScheduleExact());
        page.sync(reminders("ayse", 1));
        assertFalse(lastEvent("schedule").getBoolean("data"));
        assertNull(alarms().peekNextScheduledAlarm());

        page.openExactAlarmSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        assertEquals("package:net.obtebex.animsatici", settings.getDataString());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        app.sendBroadcast(new Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)
                .setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60_000L, alarms().peekNextScheduledAlarm().triggerAtTime);
        assertTrue(lastEvent("schedule").getBoolean("data"));
    }

    @Test
    public void readingStopsAfterRepeatCountAndServiceStopsWhenNothingIsNear() throws Exception {
        page.sync(reminders("ayse", 1).replace("\"revision\":1}", "\"revision\":1,\"repeatCount\":2}")
                .replace("120000", "400000"));
        fireAlarm();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        JSONObject first = new JSONObject(page.playbackProgress()).getJSONArray("items").getJSONObject(0);
        assertEquals(2, first.getInt("readCount"));
        assertTrue(first.isNull("nextReadAt"));
        assertTrue(shadowOf(playback.get()).isStoppedBySelf());
        assertEquals(400_000L, alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void completingTheSpokenReminderStopsItAndReadsTheNext() throws Exception {
        page.sync(reminders("ayse", 1));
        TextToSpeech voice = alarmStartsPlayback();
        // Runs the app's tasks only until the reading has begun, while the engine still speaks.
        while (ReminderPlaybackService.currentReminderId() == null) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(FIRST, ReminderPlaybackService.currentReminderId());

        assertTrue(ReminderStore.complete(app, "ayse", FIRST, 60_000L));
        assertTrue(shadowOf(voice).isStopped());
        assertNull(ReminderPlaybackService.currentReminderId());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertEquals("Annemi ara", shadowOf(voice).getLastSpokenText());
        JSONObject next = new JSONObject(page.playbackProgress()).getJSONArray("items").getJSONObject(0);
        assertEquals(SECOND, next.getString("id"));
        assertEquals(1, next.getInt("readCount"));
    }
}
