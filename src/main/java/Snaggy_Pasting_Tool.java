import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;

import javax.swing.JApplet;

public class Snaggy_Pasting_Tool extends JApplet {
    
	 // The system clipboard.
    Clipboard clipboard;
    
    // If this is true, then the applet could not be properly initialized.
    private boolean initFailed = false;
        
    @Override
    public void init() {
        try {
        	//Request access the system clipboard.
            clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        } catch(Exception e) {
            initFailed = true;
            ErrorReporter.reportError(ErrorCode.PERMISSION_NOT_GRANTED, e, "Was initializing applet.");
        }
        
        // Notify browser via a call to onAppletIsReady() that the applet is ready.
        try{
            URL setReadyCall = new URL("javascript:onAppletIsReady();");
            getAppletContext().showDocument(setReadyCall, "_self");
            System.out.println("Applet is ready.");
        } catch(MalformedURLException e) {
            ErrorReporter.reportError(ErrorCode.INTERNAL_ERROR, e, "The Javascript ready callback is wrong.");
        }
    }
    
    public void getImageInfo(String uploadUrl) {
        if(initFailed) {
            PasteResult result = new PasteResult();
            result.setErrorMessage(ErrorReporter.reportError(ErrorCode.PERMISSION_NOT_GRANTED, (Exception) null, "From createImage()", uploadUrl));
            notifyPasteComplete(result);
        } else {
        	new ClipboardImageUploader(clipboard, uploadUrl, this).start();
        }
    }
    
    
    // Notify Javascript that a paste has completed.
    public final void notifyPasteComplete(PasteResult result) {
    	try {
    		String idOrError = result.resultId;
    		if(result.hasError) {
    			idOrError = result.errorMessage;
    		}
    		URL notify = new URL("javascript:onPasteComplete('"+idOrError+"',"+result.width+","+result.height+","+result.size+");");
    		getAppletContext().showDocument(notify, "_self");
    	} catch(MalformedURLException e) {
    		ErrorReporter.reportError(ErrorCode.INTERNAL_ERROR, e, "The Javascript pasteComplete callback is wrong.");
    	}
    }
    
    // Copy text to the clipboard.
    public void copyToClipboard(String toCopy) {
    	// Copy requires elevated permissions (copy to clipboard)
        AccessController.doPrivileged(new ClipboardSetter(this, toCopy));
    }
}
