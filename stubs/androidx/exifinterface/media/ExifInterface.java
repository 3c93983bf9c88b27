// Stand-in for androidx.exifinterface's ExifInterface, read through the platform's ExifInterface.
package androidx.exifinterface.media;

import java.io.IOException;
import java.io.InputStream;

public class ExifInterface {
    private final android.media.ExifInterface platform;

    public ExifInterface(InputStream inputStream) throws IOException {
        // Reads through the platform ExifInterface, whereas the androidx class parses the stream
        // with its own code.
        platform = new android.media.ExifInterface(inputStream);
    }

    public String getAttribute(String tag) {
        return platform.getAttribute(tag);
    }
}
