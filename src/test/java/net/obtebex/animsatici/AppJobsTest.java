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
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private static final String FIRST = "6f1c2a3b-4d5e-4f60-8a7b-9c0d1e2f3a4b";
    private static final String SECOND = "0a1b2c3d-4e5f-4a6b-8c7d-8e9f0a1b2c3d";

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WebView web;
    private MainActivity.PageBridge page;
    private org.robolectric.android.controller.ServiceController<ReminderPlaybackService> playback;

    @Before
    public void launch() {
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
        shadowOf(Looper.getMainLooper()).idle();
        return voice;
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
}
