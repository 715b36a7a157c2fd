package jp.co.eldeto.foundation.context;

/**
 * Stand-in for the host platform's context registry: the current AccountContext or UserContext,
 * whose stand-ins read the signed-in user's values from settings.
 */
public class Contexts {

	public static <T> T get(Class<T> type) {
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
