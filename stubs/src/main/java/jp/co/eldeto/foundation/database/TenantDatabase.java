package jp.co.eldeto.foundation.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import jp.co.eldeto.foundation.database.exception.DatabaseException;

/**
 * Stand-in for the host platform's tenant database: JDBC connections to an embedded H2 database at
 * the URL of the system property TenantDatabase.Url. Between DBTransaction.beginTransaction() and
 * commit() on a thread, its connection is that transaction's.
 */
public class TenantDatabase {

	static final ThreadLocal<Connection> transaction = new ThreadLocal<Connection>();

	public Connection getConnection() throws DatabaseException {
		try {
			Connection connection = transaction.get();
			return connection != null && !connection.isClosed() ? connection : open();
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	static Connection open() throws SQLException {
		return DriverManager.getConnection(System.getProperty("TenantDatabase.Url", "jdbc:h2:mem:tenant;DB_CLOSE_DELAY=-1"));
	}
}
