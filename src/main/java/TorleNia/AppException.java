package TorleNia;

/**
 * Thrown on input that is not the JSON a caller expects.
 */
public final class AppException extends RuntimeException {

	public AppException(String message) {
		super(message);
	}
}
