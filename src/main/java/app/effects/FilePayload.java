/*
 * A FaceMeshUtils variant that carries a File reference.
 */
package app.effects;

import java.io.File;

public final class FilePayload extends FaceMeshUtils {
    public final File file;

    public FilePayload(File file) {
        this.file = file;
    }
}
