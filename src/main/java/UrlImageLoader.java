/*
 * A privileged action that fetches and decodes an image from a URL with ImageIO; when reading
 * throws it reports URL_READ_ERROR with the URL path and returns null.
 */
import java.awt.image.BufferedImage;
import java.net.URL;
import java.security.PrivilegedAction;

import javax.imageio.ImageIO;

final class UrlImageLoader implements PrivilegedAction{
    private URL url;
    
    UrlImageLoader(ClipboardImageUploader uploader, URL u) {
        url = u;
    }
    private BufferedImage readImage() {
        try{
            return ImageIO.read(url);
        } catch(Exception e) {
            ErrorReporter.reportError(ErrorCode.URL_READ_ERROR, e, url.getPath(), "Could not read.");
            return null;
        }
    }
    public final Object run() {
        return readImage();
    }
}
