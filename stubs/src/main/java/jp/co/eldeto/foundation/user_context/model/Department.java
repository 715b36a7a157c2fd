package jp.co.eldeto.foundation.user_context.model;

/**
 * Stand-in for the host platform's department of a user: each value is the system property of its
 * prefix and name, read when called.
 */
public class Department {

	static final String CURRENT = "UserContext.CurrentDepartment.";
	static final String MAIN = "UserContext.MainDepartment.";

	private final String prefix;

	Department(String prefix) {
		this.prefix = prefix;
	}

	private String setting(String name) {
		return System.getProperty(prefix + name, "");
	}

	public String getCompanyCd() {
		return setting("CompanyCd");
	}

	public String getDepartmentSetCd() {
		return setting("DepartmentSetCd");
	}

	public String getDepartmentCd() {
		return setting("DepartmentCd");
	}

	public String getDepartmentFullName() {
		return setting("DepartmentFullName");
	}

	public String getDepartmentName() {
		return setting("DepartmentName");
	}

	public String getDepartmentSearchName() {
		return setting("DepartmentSearchName");
	}

	public String getDepartmentShortName() {
		return setting("DepartmentShortName");
	}
}
