package jp.co.eldeto.foundation.database;

import java.sql.Connection;
import java.sql.SQLException;

import jp.co.eldeto.foundation.database.exception.DatabaseException;

/**
 * Stand-in for the host platform's private transaction: what the thread's TenantDatabase connection
 * changes between beginTransaction() and commit() is committed by commit().
 */
public class DBTransaction {

	public void beginTransaction() throws DatabaseException {
		try {
			Connection connection = TenantDatabase.open();
			connection.setAutoCommit(false);
			TenantDatabase.transaction.set(connection);
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	public void commit() throws DatabaseException {
		try {
			TenantDatabase.transaction.get().commit();
		} catch (SQLException e) {
			throw new DatabaseException(e);
		} finally {
			TenantDatabase.transaction.remove();
		}
	}
}
