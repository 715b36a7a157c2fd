package jp.co.eldeto.foundation.user_context.model;

/**
 * Stand-in for the host platform's profile of a user: each value is the system property
 * UserContext.UserProfile.&lt;name&gt;, read when called.
 */
public class UserProfile {

	static final String PREFIX = "UserContext.UserProfile.";

	private static String setting(String name) {
		return System.getProperty(PREFIX + name, "");
	}

	public String getAddress1() {
		return setting("Address1");
	}

	public String getAddress2() {
		return setting("Address2");
	}

	public String getAddress3() {
		return setting("Address3");
	}

	public String getCountryCd() {
		return setting("CountryCd");
	}

	public String getEmailAddress1() {
		return setting("EmailAddress1");
	}

	public String getEmailAddress2() {
		return setting("EmailAddress2");
	}

	public String getExtensionFaxNumber() {
		return setting("ExtensionFaxNumber");
	}

	public String getExtensionNumber() {
		return setting("ExtensionNumber");
	}

	public String getFaxNumber() {
		return setting("FaxNumber");
	}

	public String getMobileEmailAddress() {
		return setting("MobileEmailAddress");
	}

	public String getMobileNumber() {
		return setting("MobileNumber");
	}

	public String getNotes() {
		return setting("Notes");
	}

	public String getSex() {
		return setting("Sex");
	}

	public String getTelephoneNumber() {
		return setting("TelephoneNumber");
	}

	public String getUrl() {
		return setting("Url");
	}

	public String getUserCd() {
		return setting("UserCd");
	}

	public String getUserName() {
		return setting("UserName");
	}

	public String getUserSearchName() {
		return setting("UserSearchName");
	}

	public String getZipCode() {
		return setting("ZipCode");
	}
}
