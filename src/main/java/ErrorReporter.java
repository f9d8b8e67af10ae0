/**
 * Turns an error code into a short message of the form "#E" plus a digit and a description, prints
 * it with any exception message and extra info to standard output, and returns it for a
 * PasteResult.
 */
final class ErrorReporter {

	/**
	 * Overload for errors without an exception; passing null skips the exception line.
	 */
	public static String reportError(ErrorCode code, String... additionalInfo) {
		return reportError(code, null, additionalInfo);
	}
	public static String reportError(ErrorCode code, Exception e, String... additionalInfo) {
		String snaggyCode = "#E";
		String msg = "";
		
		// URL_READ_ERROR, for example, yields "#E2: Could not read image from URL.".
		switch(code) {
		case PERMISSION_NOT_GRANTED:
			msg = snaggyCode + "1: Security permission was not granted.";
			break;
		case URL_READ_ERROR:
			msg = snaggyCode + "2: Could not read image from URL.";
			break;
		case FILE_READ_ERROR:
			msg = snaggyCode + "3: Could not read image from file.";
			break;
		case CLIPBOARD_ERROR:
			msg = snaggyCode + "4: Error reading from or writing to clipboard.";
			break;
		case HTML_IMAGE_NOT_FOUND:
			msg = snaggyCode + "5: Image was not found in HTML formatting.";
			break;
		case NO_IMAGE_DATA:
			msg = snaggyCode + "6: No image data was detected on the clipboard.";
			break;
		case IMAGE_TOO_LARGE:
			msg = snaggyCode + "7: The image is too big.";
			break;
		case CONNECTION_ERROR:
			msg = snaggyCode + "8: Could not connect to server.";
			break;
		case SERVER_WRITE_ERROR:
			msg = snaggyCode + "9: Could not write image to the server.";
			break;
		// Codes with no case of their own, INTERNAL_ERROR among them, get digit 0.
		default:
			msg = snaggyCode + "0: An internal error occured.";			
		}
		
		System.out.println(msg);
		if(e != null) {
			System.out.println("## Accompanying exception: " + e.getMessage());
		}
		// Each extra string gets its own line, numbered from 0.
		for(int i = 0; i < additionalInfo.length; i++) {
			System.out.println("## Additional Info " + Integer.toString(i) + ": " + additionalInfo[i]);
		}
		return msg;
	}
}
