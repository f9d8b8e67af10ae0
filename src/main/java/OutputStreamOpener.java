/*
 * A privileged action that opens a URLConnection's output stream, swallowing any exception into a
 * null result that the uploader reports as a connection error.
 */
import java.io.OutputStream;
import java.net.URLConnection;
import java.security.PrivilegedAction;

final class OutputStreamOpener implements PrivilegedAction{
    
    private URLConnection connection;
    
    OutputStreamOpener(ClipboardImageUploader uploader, URLConnection urlc) {
        connection = urlc;
    }
    
    private OutputStream openOutputStream() {
        try {
            return connection.getOutputStream();
        } catch(Exception e) {
            return null;
        }
    }
    
    public final Object run() {
        return openOutputStream();
    }
}
