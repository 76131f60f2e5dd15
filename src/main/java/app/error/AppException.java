package app.error;

/**
 * Application error that only hands its message to Exception.
 */
public class AppException extends Exception {
	public AppException(String message) {
		super(message);
	}
}
