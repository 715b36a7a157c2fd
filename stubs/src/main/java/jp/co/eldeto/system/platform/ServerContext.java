package jp.co.eldeto.system.platform;

/**
 * Stand-in for the host platform's server context. Each value is the system property named like its
 * key in the caller's snapshot (for example ServerContext.HomeDirectoryPath), read when called.
 */
public class ServerContext {

	private static final ServerContext instance = new ServerContext();

	public static ServerContext getInstance() {
		return instance;
	}

	private static String setting(String name) {
		return System.getProperty("ServerContext." + name, "");
	}

	/** The folder that holds jpy/. */
	public String getHomeDirectoryPath() {
		return setting("HomeDirectoryPath");
	}

	/** Where the exchange files go. */
	public String getWorkDirectoryPath() {
		return setting("WorkDirectoryPath");
	}

	public String getLogDirectoryPath() {
		return setting("LogDirectoryPath");
	}

	public String getContextName() {
		return setting("ContextName");
	}

	public String getContextPath() {
		return setting("ContextPath");
	}

	public String getServerCharset() {
		return setting("ServerCharset");
	}

	public String getServerInfo() {
		return setting("ServerInfo");
	}

	public String getWorkManagerName() {
		return setting("WorkManagerName");
	}
}
