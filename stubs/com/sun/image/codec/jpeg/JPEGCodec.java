// Stand-in for Sun's JDK 6 JPEG codec (com.sun.image.codec.jpeg), which no JDK since 7 has and no
// registry serves. It holds only what ClipboardImageUploader calls and encodes through javax.imageio.
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public final class JPEGCodec {

    public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
        return new JPEGImageEncoder(out);
    }
}
