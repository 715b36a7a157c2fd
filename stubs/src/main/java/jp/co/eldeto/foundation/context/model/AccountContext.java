package jp.co.eldeto.foundation.context.model;

/**
 * Stand-in for the host platform's account of the signed-in user. Each value is the system property
 * named like its key in the caller's snapshot (for example AccountContext.UserCd), read when called.
 */
public class AccountContext {

	private static String setting(String name) {
		return System.getProperty("AccountContext." + name, "");
	}

	public String getCalendarId() {
		return setting("CalendarId");
	}

	public String getDecimalFormatId() {
		return setting("DecimalFormatId");
	}

	public String getEncoding() {
		return setting("Encoding");
	}

	public String getHomeUrl() {
		return setting("HomeUrl");
	}

	public String getSignature() {
		return setting("Signature");
	}

	public String getTenantId() {
		return setting("TenantId");
	}

	public String getThemeId() {
		return setting("ThemeId");
	}

	public String getUserCd() {
		return setting("UserCd");
	}
}
