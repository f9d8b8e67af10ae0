/**
 * Holds one paste outcome; setErrorMessage also raises hasError, marking errorMessage as the value
 * to show.
 */
final class PasteResult {
	String resultId = "";
	int width = 0;
	int height = 0;
	int size = 0;
	boolean hasError = false;
	String errorMessage = "";
	
	public PasteResult() {}
	public final void setErrorMessage(String error) {
		hasError = true;
		errorMessage = error;
	}
}
