import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

// The applet loaded by the browser stand-in, uploading to the upload stand-in; needs a display.
public class SnaggyPastingToolTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static File uploads;
    private static HttpServer server;
    private static String uploadUrl;

    private ByteArrayOutputStream page = new ByteArrayOutputStream();
    private BrowserStandIn browser;

    public SnaggyPastingToolTest() throws IOException {
        // Building the browser calls init() and start(), so the ready call is already in page when
        // a test begins; that is why startTellsThePageThatTheAppletIsReady scripts nothing.
        browser = new BrowserStandIn(new PrintStream(page, true), new URL(uploadUrl));
    }

    @BeforeClass
    public static void startServer() throws IOException {
        uploads = folder.newFolder("uploads");
        server = UploadServerStandIn.start(0, uploads);
        uploadUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void startTellsThePageThatTheAppletIsReady() {
        assertEquals("javascript:onAppletIsReady();", page.toString().trim());
    }

    @Test
    public void pasteUploadsTheImageWithTransparencyMadeWhite() throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
        // Columns 0..19 stay fully transparent and columns 20..39 become opaque blue. The samples
        // at x=5 and x=35 sit well inside each half, away from JPEG blurring at the x=20 edge, and
        // the thresholds allow for lossy colour shifts.
        for (int x = 20; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                image.setRGB(x, y, 0xFF0000FF);
            }
        }
        BufferedImage jpeg = uploaded(paste(new Offer(image, DataFlavor.imageFlavor), uploadUrl), 40, 30);
        Color transparent = new Color(jpeg.getRGB(5, 15));
        Color blue = new Color(jpeg.getRGB(35, 15));
        assertTrue(transparent.toString(), transparent.getRed() > 245 && transparent.getGreen() > 245 && transparent.getBlue() > 245);
        assertTrue(blue.toString(), blue.getRed() < 20 && blue.getBlue() > 235);
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() throws Exception {
        browser.runScript(new BufferedReader(new StringReader("copy some text")));
        assertEquals("some text", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test
    public void pasteReadsFileListUrlTextAndPathText() throws Exception {
        // All three forms point at the same 12x8 PNG: a file list, a file: URI as text and a plain
        // path as text; each must upload a 12x8 JPEG.
        File png = picture(12, 8);
        Transferable[] forms = {
            new Offer(Arrays.asList(png), DataFlavor.javaFileListFlavor),
            new StringSelection(png.toURI().toString()),
            new StringSelection(png.getPath()) };
        for (Transferable form : forms) {
            uploaded(paste(form, uploadUrl), 12, 8);
        }
    }

    @Test
    public void pasteReadsTheImageOrLinkInHtml() throws Exception {
        // The flavors that the JDK offers for HTML that another program put on the clipboard.
        DataFlavor[] html = ((SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap())
            .getFlavorsForNative("text/html").toArray(new DataFlavor[0]);
        String src = picture(9, 7).toURI().toString();
        uploaded(paste(new Offer("<p>x</p><img src=\"" + src + "\">", html), uploadUrl), 9, 7);
        String link = "<!--StartFragment--><a href=\"" + src + "\">pic</a><!--EndFragment-->";
        uploaded(paste(new Offer(link, html), uploadUrl), 9, 7);
        // HTML with neither an img nor a link is expected to give error code #E5.
        assertEquals("#E5", paste(new Offer("<p>no picture</p>", html), uploadUrl)[0].substring(0, 3));
    }

    @Test
    public void pasteStepsTheQualityDownUntilTheImageFits() throws Exception {
        // As JPEG this noise takes about 1,190,000 bytes at quality 90, 886,000 at 80 and 735,000 at 70.
        BufferedImage noise = new BufferedImage(1150, 1150, BufferedImage.TYPE_INT_RGB);
        // Seed 1 fixes the noise, so the JPEG sizes stay reproducible.
        Random random = new Random(1);
        for (int x = 0; x < 1150; x++) {
            for (int y = 0; y < 1150; y++) {
                noise.setRGB(x, y, random.nextInt());
            }
        }
        String[] result = paste(new Offer(noise, DataFlavor.imageFlavor), uploadUrl);
        uploaded(result, 1150, 1150);
        int size = Integer.parseInt(result[3]);
        // The bounds pin the step. At about 1,190,000 bytes, quality 90 is over 1,024,000; about
        // 886,000 at 80 passes; stepping on to 70 (about 735,000) would fall below 800,000.
        assertTrue(Integer.toString(size), size <= 1024000 && size > 800000);
    }

    @Test
    public void pasteReportsWhatWentWrong() throws Exception {
        assertEquals("#E6", paste(new StringSelection("no image here"), uploadUrl)[0].substring(0, 3));

        Offer image = new Offer(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), DataFlavor.imageFlavor);
        // The page is on 127.0.0.1: another host, even this machine by another name, gets no upload.
        assertEquals("#E1", paste(image, "http://localhost:" + server.getAddress().getPort() + "/")[0].substring(0, 3));

        // The port is bound and then released, so nothing listens there and the upload is expected
        // to fail to connect (#E8).
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        assertEquals("#E8", paste(image, "http://127.0.0.1:" + socket.getLocalPort() + "/")[0].substring(0, 3));

        HttpServer failing = UploadServerStandIn.start(0, new File(folder.getRoot(), "missing"));
        try {
            assertEquals("#E9", paste(image, "http://127.0.0.1:" + failing.getAddress().getPort() + "/")[0].substring(0, 3));
        } finally {
            failing.stop(0);
        }
    }

    // Puts the contents on the system clipboard, has the page paste, and returns onPasteComplete's arguments.
    private String[] paste(Transferable contents, String url) throws Exception {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(contents, null);
        // Clearing the buffer keeps output from earlier calls from matching.
        page.reset();
        browser.runScript(new BufferedReader(new StringReader("paste " + url)));
        // The groups are the id (no quotes), width, height and stored byte count, returned in that
        // order as strings.
        Pattern complete = Pattern.compile("javascript:onPasteComplete\\('([^']*)',(\\d+),(\\d+),(\\d+)\\);");
        // The page is polled up to 400 times 50 ms apart, about 20 seconds, since the report may
        // come after runScript returns.
        for (int i = 0; i < 400; i++) {
            Matcher m = complete.matcher(page.toString());
            if (m.find()) {
                return new String[] { m.group(1), m.group(2), m.group(3), m.group(4) };
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No onPasteComplete call: " + page);
    }

    // The JPEG that the upload stand-in stored under the id pasted, checked against the size reported.
    private static BufferedImage uploaded(String[] result, int width, int height) throws IOException {
        assertEquals(Arrays.asList(width + "", height + ""), Arrays.asList(result[1], result[2]));
        File stored = new File(uploads, result[0] + ".jpg");
        // The byte count the applet reports must equal the length of the file the server stored.
        assertEquals(Long.parseLong(result[3]), stored.length());
        BufferedImage jpeg = ImageIO.read(stored);
        assertEquals(Arrays.asList(width, height), Arrays.asList(jpeg.getWidth(), jpeg.getHeight()));
        return jpeg;
    }

    private static File picture(int width, int height) throws IOException {
        File png = File.createTempFile("pic", ".png", folder.getRoot());
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        return png;
    }

    /**
     * A Transferable that offers exactly the given flavors and returns the same object whichever
     * one is asked for.
     */
    private static final class Offer implements Transferable {
        private Object data;
        private DataFlavor[] flavors;

        Offer(Object d, DataFlavor... f) {
            data = d;
            flavors = f;
        }

        public DataFlavor[] getTransferDataFlavors() {
            return flavors;
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            // DataFlavor equality compares MIME type and representation class, so only a listed
            // flavor is reported as supported.
            return Arrays.asList(flavors).contains(flavor);
        }

        public Object getTransferData(DataFlavor flavor) {
            return data;
        }
    }
}
