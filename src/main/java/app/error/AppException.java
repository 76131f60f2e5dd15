package app.error;

import core.BaseException;

/**
 * Application error that only hands its message to BaseException.
 */
public class AppException extends BaseException {
	public AppException(String message) {
		super(message);
	}
}
