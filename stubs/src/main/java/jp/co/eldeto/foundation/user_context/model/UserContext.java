package jp.co.eldeto.foundation.user_context.model;

/**
 * Stand-in for the host platform's user context of the signed-in user. A department or the profile
 * is there only when a system property of its prefix is set (for example
 * UserContext.CurrentDepartment.DepartmentCd), else null.
 */
public class UserContext {

	static boolean given(String prefix) {
		return System.getProperties().stringPropertyNames().stream().anyMatch(name -> name.startsWith(prefix));
	}

	public Department getCurrentDepartment() {
		return given(Department.CURRENT) ? new Department(Department.CURRENT) : null;
	}

	public Department getMainDepartment() {
		return given(Department.MAIN) ? new Department(Department.MAIN) : null;
	}

	public UserProfile getUserProfile() {
		return given(UserProfile.PREFIX) ? new UserProfile() : null;
	}
}
