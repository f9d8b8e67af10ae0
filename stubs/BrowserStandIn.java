// Stand-in for the browser, its Java plug-in and the page's script: the host that loads the applet.
// It makes javascript: URLs valid, as the plug-in did, hands the applet its stub and context,
// calls init() and start() on a page at the address given (the applet's code base, the one host it
// may upload to), prints each javascript: call that the applet makes on the page, and
// reads the page script's calls from standard input, one a line:
//   paste <upload-url>   calls getImageInfo(upload-url)
//   copy <text>          calls copyToClipboard(text)
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Enumeration;
import java.util.Iterator;

final class BrowserStandIn implements AppletStub, AppletContext {

    static {
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            public URLStreamHandler createURLStreamHandler(String protocol) {
                if (!"javascript".equals(protocol)) {
                    return null;
                }
                return new URLStreamHandler() {
                    protected URLConnection openConnection(URL url) throws IOException {
                        throw new IOException("A javascript: URL runs in the page.");
                    }
                };
            }
        });
    }

    private PrintStream page;
    private URL base;
    private Snaggy_Pasting_Tool applet = new Snaggy_Pasting_Tool();

    BrowserStandIn(PrintStream p, URL b) {
        page = p;
        base = b;
        applet.setStub(this);
        applet.init();
        applet.start();
    }

    void runScript(BufferedReader script) throws IOException {
        for (String line; (line = script.readLine()) != null;) {
            if (line.startsWith("paste ")) {
                applet.getImageInfo(line.substring(6));
            } else if (line.startsWith("copy ")) {
                applet.copyToClipboard(line.substring(5));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        new BrowserStandIn(System.out, new URL(args[0])).runScript(new BufferedReader(new InputStreamReader(System.in)));
    }

    public void showDocument(URL url, String target) {
        page.println(url);
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public boolean isActive() {
        return true;
    }

    public URL getCodeBase() {
        return base;
    }

    // What follows the applet does not call.
    public URL getDocumentBase() { return null; }
    public String getParameter(String name) { return null; }
    public void appletResize(int width, int height) {}
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return null; }
    public void showStatus(String status) {}
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }
}
