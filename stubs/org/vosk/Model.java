/*
 * Stand-in for the Vosk recognizer's model (org.vosk.Model), used by tests and the start in place
 * of the real library, which has no Turkish model served and no Arm native library. It only checks
 * that the model folder holds model.conf, the file that src/main/assets/vosk-tr carries (kept flat,
 * since Robolectric's AssetManager.list also names the files of subfolders); the audio is read by
 * the stand-in Recognizer beside it.
 */
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model implements AutoCloseable {

    public Model(String path) throws IOException {
        if (!new File(path, "model.conf").isFile()) {
            throw new IOException("No model at " + path);
        }
    }

    @Override
    public void close() {
    }
}
