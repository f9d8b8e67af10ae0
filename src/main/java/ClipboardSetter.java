/*
 * A privileged action that puts a string on the applet's clipboard as plain text; any failure is
 * reported as CLIPBOARD_ERROR and never propagates, because the finally block returns.
 */
import java.awt.datatransfer.StringSelection;
import java.security.PrivilegedAction;

final class ClipboardSetter implements PrivilegedAction{
    
    private String text;
    private Snaggy_Pasting_Tool applet;
    
    ClipboardSetter(Snaggy_Pasting_Tool tool, String t) {
        applet = tool;
        text = t;
    }
    
    private Void copyText() {
    	try {
    		StringSelection ss = new StringSelection(text);
    		// Uses the clipboard field set in the applet's init; the null owner means no callback
    		// when ownership is lost.
    		applet.clipboard.setContents(ss,null);
    	} catch(Exception e) {
    		ErrorReporter.reportError(ErrorCode.CLIPBOARD_ERROR, e);
    	} finally {
    		// this method is supposed to return something for some reason
    		return null; 
    	}
    }
    
    public final Object run() {
        return copyText();
    }
}
