package jp.co.eldeto.foundation.database.exception;

/** Stand-in for the host platform's database failure. */
public class DatabaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatabaseException(Throwable cause) {
		super(cause);
	}
}
