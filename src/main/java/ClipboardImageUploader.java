/*
 * Runs on its own thread to take one image from the clipboard, re-encode it as a JPEG under a byte
 * limit, post it to an upload URL and hand a PasteResult back to the applet. readClipboard tries
 * clipboard flavors in a fixed order (file list, image, HTML, plain string) and ends with either
 * one BufferedImage or an early error return. File and URL reads go through the privileged loader
 * actions. The image is flattened to opaque RGB and encoded at falling quality until it fits. It
 * is then written to a connection whose host must match the applet's code base, and the server's
 * short reply becomes the result id.
 */
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Each instance serves one paste: its three fields are set once in the constructor and only read
 * afterwards on the worker thread.
 */
final class ClipboardImageUploader extends Thread {

    private Clipboard clipboard;
    private String uploadUrl;
    /**
     * Used both for its code base host in the upload check and as the receiver of the finished
     * result.
     */
    private Snaggy_Pasting_Tool applet;
    
    ClipboardImageUploader(Clipboard cb, String url, Snaggy_Pasting_Tool tool) {
        clipboard = cb;
        uploadUrl = url;
        applet = tool;
    }
    
    @Override
    public final void run() {
        // readClipboard catches Exception itself and returns a result with an error message
        // instead of throwing, so a result normally reaches the applet.
        PasteResult result = readClipboard(uploadUrl);
        applet.notifyPasteComplete(result);
    }
    
    /**
     * Returns null both for a malformed URL, reported here as URL_READ_ERROR, and for any failure
     * inside UrlImageLoader, so callers only test for null.
     */
    private BufferedImage loadImageFromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            return (BufferedImage)AccessController.doPrivileged(new UrlImageLoader(this, url));
        } catch(MalformedURLException e) {
            ErrorReporter.reportError(ErrorCode.URL_READ_ERROR, e, imageUrl, "Malformed URL.");
            return null;
        }
    }
    
    /**
     * doPrivileged runs the read with this code's own permissions, regardless of less privileged
     * callers further up the stack; null means the file could not be read or decoded.
     */
    private BufferedImage loadImageFromFile(File file) {
        return (BufferedImage)AccessController.doPrivileged(new FileImageLoader(this, file));
    }
    
    
    
    /**
     * Width and height are filled once an image is found, size once an encoding fits, and resultId
     * only when the server replies with something other than "error".
     */
    private PasteResult readClipboard(String targetUrl) {
        PasteResult displayResult = new PasteResult();
        
        try{
            // This code reads from the system clipboard.
            
            // Determine what type of data is in the clipboard.
            BufferedImage image; 
            // Requests the whole HTML document as a String; the second argument is the
            // human-readable flavor name, left null.
            DataFlavor htmlFlavor = new DataFlavor("text/html; document=all; class=java.lang.String", null);
            Transferable ownedContents;
            
            try {
                // getContents can throw, for example IllegalStateException while the clipboard is
                // unavailable; that ends the paste with CLIPBOARD_ERROR.
                ownedContents = clipboard.getContents(null);
            } catch (Exception e) {
                displayResult.setErrorMessage(ErrorReporter.reportError(ErrorCode.CLIPBOARD_ERROR, e));
                return displayResult;
            }
            
            // Only the first supported flavor is used: a copied file wins over raw image data,
            // which wins over HTML, which wins over plain text.
            if (ownedContents.isDataFlavorSupported (DataFlavor.javaFileListFlavor)) {
                // Get image data from the clipboard as a file.
                try {
                    System.out.println("Attempting to read image from file...");
                    List<File> fullClipboardFileData = (List<File>)ownedContents.
                    getTransferData(DataFlavor.javaFileListFlavor);
                    // Only the first file is read; an empty list makes get(0) throw, which the
                    // outer catch reports as INTERNAL_ERROR.
                    image = loadImageFromFile(fullClipboardFileData.get(0));
                } catch(IOException e) {
                    // Only IOException is handled here; UnsupportedFlavorException and other
                    // exceptions fall through to the outer catch as INTERNAL_ERROR.
                    displayResult.setErrorMessage(ErrorReporter.reportError(ErrorCode.CLIPBOARD_ERROR, e, "Was trying to grab file list."));
                    return displayResult;
                }
            } else if(ownedContents.isDataFlavorSupported(DataFlavor.imageFlavor)) {
                // Get raw image data from the clipboard.
                try{
                    System.out.println("Attempting to read image data...");
                    Image data = (Image)ownedContents.getTransferData(DataFlavor.imageFlavor);
                    if(data instanceof BufferedImage) {
                        image = (BufferedImage)data;
                    } else {
                        // Some platforms hand over an Image that is not buffered: draw it into one.
                        ImageIcon icon = new ImageIcon(data);
                        // ARGB keeps any transparency of the source for the flattening step below;
                        // ImageIcon loads the image fully before width and height are read.
                        image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                        Graphics2D g = image.createGraphics();
                        icon.paintIcon(null, g, 0, 0);
                        g.dispose();
                    }
                } catch(IOException e) {
                    displayResult.setErrorMessage(ErrorReporter.reportError(ErrorCode.CLIPBOARD_ERROR, e, "Was trying to grab image data."));
                    return displayResult;
                }
            } else if(ownedContents.isDataFlavorSupported(htmlFlavor)) {
                // Get image data from the clipboard as HTML. We must parse for the <img> bit.
                String htmlFragment;
                try{
                    System.out.println("Attempting to read image from HTML...");
                    htmlFragment = (String)ownedContents.getTransferData(htmlFlavor);
                } catch(IOException e) {
                    displayResult.setErrorMessage(ErrorReporter.reportError(ErrorCode.CLIPBOARD_ERROR, e, "Was trying to grab HTML."));
                    return displayResult;
                }
                
            // Try to parse it as an image tag.
                String imgTagExpr = "<\\s*(img|IMG)[^>]+(src|SRC)\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
                // Finds the first img tag with a quoted src, spelled all lower or all upper case;
                // group 3 is the src text up to the first quote.
                Pattern imgTagRegex = Pattern.compile(imgTagExpr);
                Matcher imgMatcher = imgTagRegex.matcher(htmlFragment);
                if (imgMatcher.find()) {
                    // A relative src fails URL parsing and yields null, which the null check after
                    // the flavor branches turns into NO_IMAGE_DATA.
                    image = loadImageFromUrl(imgMatcher.group(3)); 
                } else {
                // If an image wasn't found, check if a link exists.
                    String linkTagExpr = "<!--StartFragment-->[\\s]*<[\\s]*(a|A)[^>]+(href|HREF)[\\s]*=\\s*['\"]([^'\"]+)['\"][^>]*>([^'\"]+)[\\s]*</(a|A)>[\\s]*<!--EndFragment-->";
                    // Matches only when the fragment between the StartFragment and EndFragment
                    // markers is a single anchor with a quoted href, with nothing but whitespace
                    // around it; group 3, the href, is then loaded as an image URL.
                    Pattern linkTagRegex = Pattern.compile(linkTagExpr);
                    Matcher linkMatcher = linkTagRegex.matcher(htmlFragment);
                    if(linkMatcher.find()) {
                        image = loadImageFromUrl(linkMatcher.group(3));
                    } else {
                        // If neither of these methods worked, report an error saying we can't find the image.
                        displayResult.setErrorMessage(ErrorReporter.reportError(ErrorCode.HTML_IMAGE_NOT_FOUND));
                        return displayResult;
                    }
                }
            } else if(ownedContents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                // Get the string and try to load it as a URL or file; maybe it's an URL or a file.
                String urlData;
                try {
                    System.out.println("Attempting to read url...");
                    urlData = (String)ownedContents.getTransferData(DataFlavor.stringFlavor);
                } catch(IOException e) {
                    displayResult.setErrorMessage(ErrorReporter.reportError(ErrorCode.CLIPBOARD_ERROR, e, "Was trying to grab HTML."));
                    return displayResult;
                }
                
                // First, try to load it as an URL.
                image = loadImageFromUrl(urlData);
                // Text that is not a URL has already been reported as URL_READ_ERROR; it is then
                // retried as a file path, so text that is neither can print several reports before
                // NO_IMAGE_DATA.
                if(image == null) {
                    // Next, try to load it as a file.
                    image = loadImageFromFile(new File(urlData));
                }
            } else {
                // None of the four flavors is on the clipboard.
                displayResult.setErrorMessage(ErrorReporter.reportError(ErrorCode.NO_IMAGE_DATA));
                return displayResult;
            }
            
            // If there's some failure to get the image.
            if(image == null) {
                // Reached when a loader returned null, such as when ImageIO found no reader for
                // the data or the read failed.
                displayResult.setErrorMessage(ErrorReporter.reportError(ErrorCode.NO_IMAGE_DATA, "Attempts were made."));
                return displayResult;
            }
            
            // JPEG has no alpha channel, so any BITMASK or TRANSLUCENT image is drawn over a white
            // background into a TYPE_INT_RGB copy; a fully transparent pixel ends up white.
            if (image.getColorModel().getTransparency() != Transparency.OPAQUE) {
                // Create a new RGB image without alpha.       
                BufferedImage source = image;
                int width = image.getWidth();
                int height = source.getHeight();
                image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2 = image.createGraphics();
                g2.setColor(Color.WHITE);
                g2.fillRect(0, 0, width, height);
                g2.drawRenderedImage(source, null);
                g2.dispose(); 
            }
            
            // ik weiß, dass die breite und höhe gesetzt sind.
            
            
            displayResult.width = image.getWidth();
            // Set before encoding, so the dimensions are reported even when the image later proves
            // too large.
            displayResult.height = image.getHeight();
            
            // Compress images one step at a time until they will work below max size.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The encoder writes into the in-memory buffer; the parameters are derived from the
            // image once and only the quality changes between attempts.
            JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(baos);      
            JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(image);  
            // Quality steps through 90, 80, ..., 10, 0, so at most ten encodings; the loop ends on
            // a fit or when quality 0 is still too big, the only step where quality - 10 is
            // negative.
            for(int quality = 90;;quality -= 10) {
                System.out.println("Trying quality of: " + quality);
                // Resetting the buffer keeps only the latest encoding, which is both the one
                // measured and the one uploaded.
                baos.reset();
                // setQuality takes a fraction, so quality 80 becomes 0.8; the true argument forces
                // baseline-compatible tables.
                param.setQuality(0.01f*quality, true);
                encoder.encode(image, param);
                // Check the size
                System.out.println("Size is: " + baos.size());
                // The limit is 1024000 bytes and an encoding of exactly that size is accepted;
                // e.g. 1,500,000 bytes at 90 and 900,000 at 80 gives size 900000 and uploads the
                // quality 80 bytes.
                if(1024000 < baos.size()) {
                    // This is too big!
                    if(quality - 10 < 0) {
                        displayResult.setErrorMessage(ErrorReporter.reportError(ErrorCode.IMAGE_TOO_LARGE, "Minimum size is still: " + baos.size()));
                        return displayResult;
                    }
                } else {
                    displayResult.size = baos.size();
                    break;
                }
            }
            
            // Output the bytes to the web server, which must be on the applet's own host.
            URL url = new URL(targetUrl);
            // Only host names are compared, ignoring case; a malformed target URL has already
            // thrown to the outer catch as INTERNAL_ERROR.
            if(!url.getHost().equalsIgnoreCase(applet.getCodeBase().getHost())) {
                displayResult.setErrorMessage(ErrorReporter.reportError(ErrorCode.PERMISSION_NOT_GRANTED, "Uploads go only to the applet's host, not to: "+targetUrl));
                return displayResult;
            }
            URLConnection conn = url.openConnection();
            // Output must be enabled before the stream is requested; for HTTP this makes the
            // request a POST.
            conn.setDoOutput(true);
            // OutputStreamOpener returns null instead of throwing, so that null is the only signal
            // of a failed open.
            OutputStream urlOut = (OutputStream) AccessController.doPrivileged(new OutputStreamOpener(this, conn));
            if(urlOut == null) {
                displayResult.setErrorMessage(ErrorReporter.reportError(ErrorCode.CONNECTION_ERROR, "Trying to connect to: "+targetUrl));
                return displayResult;
            }
            // The JPEG from the loop is sent as the raw request body, with no form encoding.
            urlOut.write(baos.toByteArray());
            
            // Read the response from the server. The first 16 characters represent an alphanumeric id or error.
            conn.connect();
            // Getting the input stream completes the request; for HTTP an error status throws here
            // and ends as INTERNAL_ERROR.
            InputStream is = conn.getInputStream();
            byte[] response = new byte[16];
            // Reads at most 16 bytes; with a shorter reply the rest of the array stays zero, and
            // those characters are removed by the strip below.
            is.readNBytes(response, 0, response.length);
            is.close();
            // Decoded with the platform default charset.
            String resultId = new String(response);
            // Strip any non-alphanumeric characters.
            resultId = resultId.replaceAll("[^a-zA-Z0-9]","");
            // A reply of "aB3x9" plus a newline gives id "aB3x9"; only a stripped reply of exactly
            // "error" counts as a server failure, so an empty reply returns an empty id as
            // success.
            if(resultId != null && resultId.equals("error")) {
                displayResult.setErrorMessage(ErrorReporter.reportError(ErrorCode.SERVER_WRITE_ERROR));
                return displayResult;
            } else {
                displayResult.resultId = resultId;
                return displayResult;
            }
        }catch(Exception e) {
            // Any other exception, including runtime ones, is printed and reported as
            // INTERNAL_ERROR so the method returns a result instead of throwing.
            e.printStackTrace();
            displayResult.setErrorMessage(ErrorReporter.reportError(ErrorCode.INTERNAL_ERROR, e));
            return displayResult;
        }
    }
}
