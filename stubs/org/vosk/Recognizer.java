/*
 * Stand-in for the Vosk recognizer (org.vosk.Recognizer), used by tests and the start in place of
 * the real library. It reads text carried in the 16-bit PCM it is fed: each character is a run of
 * 1,600 samples (0.1 s at 16 kHz) whose value is the character's code, and zero samples are
 * silence. A run counts as round(length / 1,600) copies of its character; a run shorter than 800
 * samples is noise, which gives no letter and lowers its word's confidence. A space or silence ends
 * a word, and 1,600 zero samples after speech end the utterance.
 */
package org.vosk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recognizer implements AutoCloseable {
    private static final int LETTER_SAMPLES = 1_600;
    private static final int END_SILENCE_SAMPLES = 1_600;
    private static final Locale TURKISH = new Locale("tr", "TR");

    private final float sampleRate;
    private final Set<String> grammar;
    private boolean words;

    private long fed;
    private int runValue;
    private int runLength;
    private long runStart;

    private StringBuilder letters = new StringBuilder();
    private long wordStart = -1;
    private long wordEnd;
    private long letterSamples;
    private long noiseSamples;
    // Words of the utterance still being heard, and of utterances ended since the last result.
    private final List<JSONObject> heard = new ArrayList<>();
    private final List<JSONObject> ended = new ArrayList<>();

    public Recognizer(Model model, float sampleRate) throws IOException {
        this(model, sampleRate, null);
    }

    public Recognizer(Model model, float sampleRate, String grammar) throws IOException {
        if (model == null) throw new IOException("No model");
        this.sampleRate = sampleRate;
        if (grammar == null) {
            this.grammar = null;
        } else {
            this.grammar = new HashSet<>();
            try {
                JSONArray list = new JSONArray(grammar);
                for (int i = 0; i < list.length(); i++) this.grammar.add(list.getString(i));
            } catch (JSONException error) {
                throw new IOException("Bad grammar", error);
            }
        }
    }

    public void setWords(boolean words) {
        this.words = words;
    }

    public boolean acceptWaveForm(short[] data, int len) {
        boolean utteranceEnded = false;
        for (int i = 0; i < len; i++) {
            int value = data[i] & 0xFFFF;
            if (runLength > 0 && value != runValue) endRun();
            if (runLength == 0) {
                runValue = value;
                runStart = fed;
                if (value == 0) endWord();
            }
            runLength++;
            fed++;
            if (value == 0 && runLength == END_SILENCE_SAMPLES && !heard.isEmpty()) {
                ended.addAll(heard);
                heard.clear();
                utteranceEnded = true;
            }
        }
        return utteranceEnded;
    }

    public String getResult() {
        String result = result(ended);
        ended.clear();
        return result;
    }

    public String getFinalResult() {
        if (runLength > 0) endRun();
        endWord();
        ended.addAll(heard);
        heard.clear();
        return getResult();
    }

    @Override
    public void close() {
    }

    private void endRun() {
        int length = runLength;
        runLength = 0;
        if (runValue == 0) return;
        if (Character.isWhitespace((char) runValue) && length >= LETTER_SAMPLES / 2) {
            endWord();
            return;
        }
        if (wordStart < 0) wordStart = runStart;
        wordEnd = runStart + length;
        if (length < LETTER_SAMPLES / 2) {
            noiseSamples += length;
            return;
        }
        letterSamples += length;
        int copies = Math.round(length / (float) LETTER_SAMPLES);
        for (int i = 0; i < copies; i++) letters.append((char) runValue);
    }

    private void endWord() {
        if (letters.length() > 0) {
            String word = letters.toString().toLowerCase(TURKISH);
            if (grammar != null && !grammar.contains(word)) word = "[unk]";
            try {
                heard.add(new JSONObject()
                        .put("word", word)
                        .put("conf", letterSamples / (double) (letterSamples + noiseSamples))
                        .put("start", wordStart / (double) sampleRate)
                        .put("end", wordEnd / (double) sampleRate));
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }
        letters = new StringBuilder();
        wordStart = -1;
        letterSamples = 0;
        noiseSamples = 0;
    }

    private String result(List<JSONObject> found) {
        try {
            StringBuilder text = new StringBuilder();
            JSONArray result = new JSONArray();
            for (JSONObject word : found) {
                if (text.length() > 0) text.append(' ');
                text.append(word.getString("word"));
                result.put(word);
            }
            JSONObject decoded = new JSONObject().put("text", text.toString());
            if (words && result.length() > 0) decoded.put("result", result);
            return decoded.toString();
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }
}
