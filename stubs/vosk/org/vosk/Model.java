// Stand-in for Vosk's Java binding (org.vosk): a model is a folder; the stand-in reads only the
// transcript.txt in it (see Recognizer).
package org.vosk;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class Model {

    final Path transcript;

    public Model(String path) throws IOException {
        Path folder = Path.of(path);
        if (!Files.isDirectory(folder)) {
            throw new IOException("Failed to create a model: no folder " + path);
        }
        this.transcript = folder.resolve("transcript.txt");
    }
}
