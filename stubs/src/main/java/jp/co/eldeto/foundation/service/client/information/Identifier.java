package jp.co.eldeto.foundation.service.client.information;

import java.util.UUID;

/** Stand-in for the host platform's id service: a new unique id each call. */
public class Identifier {

	public static String make() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
