/*
 * A privileged action that decodes an image file with ImageIO; when reading throws it reports
 * FILE_READ_ERROR with the path and returns null.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.security.PrivilegedAction;

import javax.imageio.ImageIO;

final class FileImageLoader implements PrivilegedAction{
    private File file;
    
    FileImageLoader(ClipboardImageUploader uploader, File f) {
        file = f;
    }
    private BufferedImage readImage() {
        try {
            // ImageIO.read also returns null, without a report, when no reader recognises the
            // file.
            return ImageIO.read(file);
        } catch(Exception e) {
            ErrorReporter.reportError(ErrorCode.FILE_READ_ERROR, e, file.getPath(), "Could not read.");
            return null;
        }
    }
    public final Object run() {
        return readImage();
    }
}
