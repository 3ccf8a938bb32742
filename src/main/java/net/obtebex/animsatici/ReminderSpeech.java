/*
 * Wraps Android speech recognition and text-to-speech for a dialog, and reports progress as string
 * events through Events. Starting recognition stops speech, and speaking stops recognition, so the
 * two never overlap. While either one is active, ReminderPlaybackService.setInteractiveAudio is
 * turned on, and it is turned off when that activity finishes or is stopped. TTS callbacks are
 * posted to a main-looper handler before they touch state. After close(), new requests are
 * ignored.
 */
package net.obtebex.animsatici;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.Locale;

final class ReminderSpeech {
    /**
     * The kinds sent are speech-start, speech-result, speech-error, speech-end and tts-end; text
     * is set only for speech-result, and error only for error reports.
     */
    interface Events {
        void send(String kind, String text, String error);
    }

    private final Context context;
    private final Events events;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SpeechRecognizer recognizer;
    private TextToSpeech voice;
    /**
     * Text waiting for the voice engine to finish initializing; it is cleared once played or
     * stopped.
     */
    private String pendingSpeech;
    /**
     * Id of the utterance in progress, used to drop callbacks that belong to an earlier utterance.
     */
    private String utterance;
    /**
     * Makes each utterance id unique: the second played text gets "dialog-2".
     */
    private long sequence;
    /**
     * Both voice flags stay false while the engine is still initializing, and initializeVoice sets
     * them.
     */
    private boolean voiceReady;
    private boolean voiceFailed;
    private boolean closed;

    ReminderSpeech(Context context, Events events) {
        this.context = context.getApplicationContext();
        this.events = events;
    }

    /**
     * Only one session at a time: a call made while listening, or after close, does nothing.
     */
    void startRecognition() {
        if (recognizer != null || closed) return;
        stopSpeaking();
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            // Sends the same error-then-end pair that a finished session sends, so listeners get
            // speech-end on this path too.
            events.send("speech-error", null, "service-not-allowed");
            events.send("speech-end", null, null);
            return;
        }
        try {
            SpeechRecognizer session = SpeechRecognizer.createSpeechRecognizer(context);
            // Each listener captures its own session, so finishRecognition can drop late callbacks
            // from a session that has already been replaced or stopped.
            recognizer = session;
            session.setRecognitionListener(new RecognitionListener() {
                @Override public void onReadyForSpeech(Bundle params) {}
                @Override public void onBeginningOfSpeech() {}
                @Override public void onRmsChanged(float rmsdB) {}
                @Override public void onBufferReceived(byte[] buffer) {}
                @Override public void onEndOfSpeech() {}
                @Override public void onPartialResults(Bundle results) {}
                @Override public void onEvent(int eventType, Bundle params) {}
                @Override public void onError(int code) {
                    finishRecognition(session, null, recognitionError(code));
                }
                @Override public void onResults(Bundle results) {
                    ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // Only the top match is used; a missing or empty list is reported as
                    // "no-speech".
                    String transcript = matches != null && !matches.isEmpty() ? matches.get(0) : null;
                    finishRecognition(session, transcript, transcript == null ? "no-speech" : null);
                }
            });
            Intent command = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "tr-TR")
                    .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
            ReminderPlaybackService.setInteractiveAudio(true);
            session.startListening(command);
            events.send("speech-start", null, null);
        } catch (RuntimeException unavailable) {
            // If the recognizer was already created, finishRecognition destroys it and resets
            // audio; otherwise creation itself failed and only the events are sent.
            if (recognizer != null) finishRecognition(recognizer, null, "audio-capture");
            else { events.send("speech-error", null, "audio-capture"); events.send("speech-end", null, null); }
        }
    }

    // Maps recognizer error codes to the error names reported through Events.
    private static String recognitionError(int code) {
        // Codes not listed, such as audio or client errors, fall to "audio-capture".
        switch (code) {
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
            case SpeechRecognizer.ERROR_NO_MATCH: return "no-speech";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
            case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS: return "busy";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "not-allowed";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE: return "language-not-supported";
            case SpeechRecognizer.ERROR_SERVER:
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "network";
            default: return "audio-capture";
        }
    }

    private void finishRecognition(SpeechRecognizer session, String transcript, String error) {
        // A session already cleared by stopRecognition or replaced gives no events.
        if (recognizer != session) return;
        recognizer = null;
        session.destroy();
        ReminderPlaybackService.setInteractiveAudio(false);
        // Events go out as result, then error, then end: onResults with text sends result and end,
        // and onError sends error and end.
        if (transcript != null) events.send("speech-result", transcript, null);
        if (error != null) events.send("speech-error", null, error);
        events.send("speech-end", null, null);
    }

    /**
     * Unlike finishRecognition, this cancels silently and sends no events.
     */
    void stopRecognition() {
        SpeechRecognizer session = recognizer;
        if (session == null) return;
        recognizer = null;
        session.cancel();
        session.destroy();
        ReminderPlaybackService.setInteractiveAudio(false);
    }

    void speak(String text) {
        // Blank text or text over 1000 characters is dropped with no tts-end.
        if (closed || text.trim().isEmpty() || text.length() > 1000) return;
        stopRecognition();
        stopSpeaking();
        pendingSpeech = text;
        ReminderPlaybackService.setInteractiveAudio(true);
        // The first call creates the engine and leaves the text in pendingSpeech. While the engine
        // is still initializing, later calls just replace pendingSpeech, so the latest text is the
        // one played.
        if (voice == null) {
            voice = new TextToSpeech(context, status -> handler.post(() -> initializeVoice(status)));
        } else if (voiceReady) {
            playPending();
        } else if (voiceFailed) {
            finishSpeech(null, "language-not-supported");
        }
    }

    private void initializeVoice(int status) {
        if (closed || voice == null) return;
        // The voice is usable only if init succeeds and setLanguage returns LANG_AVAILABLE or
        // better; negative results mean missing data or no support.
        voiceReady = status == TextToSpeech.SUCCESS && voice.setLanguage(Locale.forLanguageTag("tr-TR")) >= TextToSpeech.LANG_AVAILABLE;
        voiceFailed = !voiceReady;
        // A null id passes finishSpeech's id check, and pendingSpeech is set, so tts-end is sent
        // with the error.
        if (!voiceReady) { finishSpeech(null, "language-not-supported"); return; }
        voice.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
        voice.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            // Progress callbacks are posted to the handler so that utterance state is changed only
            // on the main thread.
            @Override public void onDone(String id) { handler.post(() -> finishSpeech(id, null)); }
            @Override @SuppressWarnings("deprecation") public void onError(String id) {
                handler.post(() -> finishSpeech(id, "voice-unavailable"));
            }
        });
        playPending();
    }

    private void playPending() {
        if (pendingSpeech == null) return;
        String text = pendingSpeech;
        pendingSpeech = null;
        // Each play gets a new id, and QUEUE_FLUSH drops anything still queued.
        utterance = "dialog-" + ++sequence;
        if (voice.speak(text, TextToSpeech.QUEUE_FLUSH, null, utterance) == TextToSpeech.ERROR) {
            finishSpeech(utterance, "voice-unavailable");
        }
    }

    private void finishSpeech(String id, String error) {
        // A stale id is ignored, as when onDone for "dialog-1" arrives after "dialog-2" has
        // started.
        if (id != null && !id.equals(utterance)) return;
        // With nothing active, for example after stopSpeaking, no second tts-end is sent.
        if (utterance == null && pendingSpeech == null) return;
        utterance = null;
        pendingSpeech = null;
        ReminderPlaybackService.setInteractiveAudio(false);
        events.send("tts-end", null, error);
    }

    /**
     * Stops silently: no tts-end is sent for the cut-off utterance.
     */
    void stopSpeaking() {
        if (utterance == null && pendingSpeech == null) return;
        utterance = null;
        pendingSpeech = null;
        if (voice != null) voice.stop();
        ReminderPlaybackService.setInteractiveAudio(false);
    }

    void close() {
        // Set first so that an engine init callback arriving later is ignored;
        // removeCallbacksAndMessages then drops posted callbacks that have not run yet.
        closed = true;
        stopRecognition();
        stopSpeaking();
        if (voice != null) voice.shutdown();
        voice = null;
        handler.removeCallbacksAndMessages(null);
    }
}
