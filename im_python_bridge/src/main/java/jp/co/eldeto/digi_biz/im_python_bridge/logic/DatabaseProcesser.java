/*
 * Runs SQL statements listed in a properties work file and appends their results to a companion
 * file. The "mode" key picks the path: "select" sends each statement in the JSON array "sql_list"
 * to select, "exec" sends each to exec, and both append to fileName+"_data". Each result is
 * URL-encoded JSON written as one line per statement. The work file is then renamed with "_ok", or
 * with "_error" for an unknown mode. If a statement throws, the exception propagates and the work
 * file keeps its name.
 */
package jp.co.eldeto.digi_biz.im_python_bridge.logic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jp.co.eldeto.foundation.database.DBTransaction;
import jp.co.eldeto.foundation.database.TenantDatabase;
import jp.co.eldeto.foundation.database.exception.DatabaseException;

import net.arnx.jsonic.JSON;

public class DatabaseProcesser {
	/**
	 * データベースの制御
	 * 
	 */
	public static void databaseLogic(String workDirectoryPath,String fileName) throws InterruptedException, IOException, DatabaseException, SQLException {

		// Only an existing regular file is handled; otherwise the method returns without any
		// output or rename.
		File workFile = new File(workDirectoryPath,fileName).getAbsoluteFile();
		if (workFile.isFile()) {
			Properties properties = new Properties();
			InputStream workFileStream = new FileInputStream(workFile);
			try {
				properties.load(workFileStream);
				// Mode and SQL list are echoed to stdout only when the system property jpy.debug
				// is exactly "true".
				if ("true".equals(System.getProperty("jpy.debug"))) {
					System.out.println(properties.getProperty("mode"));
					System.out.println(properties.getProperty("sql_list"));
				}
				if ("select".equals(properties.getProperty("mode"))) {
					String jsonSql = properties.getProperty("sql_list");
					if (jsonSql != null) {
						Object sqlObj = JSON.decode(jsonSql);

						// Only a decoded JSON array is run; a missing key or any other JSON value
						// runs nothing, yet the file is still renamed "_ok".
						if (sqlObj instanceof ArrayList) {
							@SuppressWarnings("unchecked")
							List<String> list = (List<String>) sqlObj;

							// All statements append to the same "_data" file, so it gets one line
							// per statement in list order.
							for (String sql : list) {
								DatabaseProcesser.select(sql,workDirectoryPath,fileName+"_data");
			                }

						}
					}
					// The stream is closed and nulled before the rename so the file is not held
					// open while renamed and the finally block does not close it twice.
					workFileStream.close();
					workFileStream = null;
					workFile.renameTo(new File(workDirectoryPath,fileName+"_ok").getAbsoluteFile());
				} else if ("exec".equals(properties.getProperty("mode"))) {
					String jsonSql = properties.getProperty("sql_list");
					if (jsonSql != null) {
						Object sqlObj = JSON.decode(jsonSql);

						if (sqlObj instanceof ArrayList) {
							@SuppressWarnings("unchecked")
							List<String> list = (List<String>) sqlObj;

							for (String sql : list) {
								DatabaseProcesser.exec(sql,workDirectoryPath,fileName+"_data");
			                }

						}
					}
					workFileStream.close();
					workFileStream = null;
					workFile.renameTo(new File(workDirectoryPath,fileName+"_ok").getAbsoluteFile());
				} else {
					workFileStream.close();
					workFileStream = null;
					System.err.println("Mode is missing :"+properties.getProperty("mode"));
					workFile.renameTo(new File(workDirectoryPath,fileName+"_error").getAbsoluteFile());
				}
			} finally {
				// This only closes the stream when an exception skipped the explicit close above;
				// close failures are ignored so the original exception propagates.
				try {
					if (workFileStream != null) { workFileStream.close(); }
				} catch (IOException e) {}
			}
		}
	}

    /**
     * Runs one update inside a DBTransaction and appends the affected row count as a string, e.g.
     * 3 rows gives {"count":"3"}, written URL-encoded as %7B%22count%22%3A%223%22%7D. The commit
     * is reached only after that line is written, so an update or write failure skips the commit.
     */
    private static void exec(String sql,String workDirectoryPath,String fileName) throws DatabaseException, SQLException, IOException {
    	// プライベート トランザクション
    	DBTransaction transaction = new DBTransaction();

		// コネクション取得
    	TenantDatabase tenantDatabase = new TenantDatabase();
    	Connection conn = null;
    	Statement stmt = null;
		FileWriter filewriter = null;
    	try {
    		transaction.beginTransaction();

    		conn = tenantDatabase.getConnection();
    		stmt = conn.createStatement();

    		// 更新処理実行
    		int num = stmt.executeUpdate(sql);

			File workFile = new File(workDirectoryPath,fileName).getAbsoluteFile();

			filewriter= new FileWriter(workFile,true);
			String jsonData = "";
			Map<String, String> map = new HashMap<String,String>();

			map.put("count", String.valueOf(num));
			jsonData = URLEncoder.encode(JSON.encode(map), "UTF-8");
			filewriter.write(jsonData);
			filewriter.write("\n");
			filewriter.close();
			filewriter = null;

    		transaction.commit();
        } finally {
        	try {
        		if (filewriter != null) { filewriter.close(); }
			} catch (IOException e) {
			}
        	closeStatement(stmt);
        	closeConnection(conn);
        }
    }

    /**
     * Writes one line per query: "[" then each row as a URL-encoded JSON object, with plain commas
     * between rows, then "]". For example, two rows give [%7B...%7D,%7B...%7D], and no rows give
     * []. This runs without the DBTransaction used by exec.
     */
    public static void select(String sql,String workDirectoryPath,String fileName) throws DatabaseException, SQLException, IOException {
		// コネクション取得
    	TenantDatabase tenantDatabase = new TenantDatabase();
    	Connection conn = null;
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	FileWriter filewriter= null;
        try {
        	conn = tenantDatabase.getConnection();
    		// ステートメントの作成
    		stmt = conn.prepareStatement(sql);
            rs = stmt.executeQuery();

            ResultSetMetaData rsmd = rs.getMetaData();

			File workFile = new File(workDirectoryPath,fileName).getAbsoluteFile();

			filewriter= new FileWriter(workFile,true);
			filewriter.write("[");
			String jsonData = "";

            while (rs.next()) {
    			// Before the first row jsonData still holds its initial empty literal, so the
    			// comma is written only between rows.
    			if (jsonData!="") {
        			filewriter.write(",");
    			}
    			Map<String, String> map = new HashMap<String,String>();

                // JDBC columns are 1-based. Every value is read as a string and keyed by column
                // name, so columns that share a name end up under one key.
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
        			map.put(rsmd.getColumnName(i), rs.getString(rsmd.getColumnName(i)));
                }
    			jsonData = URLEncoder.encode(JSON.encode(map), "UTF-8");
    	        filewriter.write(jsonData);
            }
			filewriter.write("]");
	        filewriter.write("\n");
	        filewriter.close();
	        filewriter = null;
        } finally {
        	try {
        		if (filewriter != null) { filewriter.close(); }
			} catch (IOException e) {
			}
        	closeResultSet(rs);
        	closeStatement(stmt);
        	closeConnection(conn);
        }
    }

    /**
     * コネクションのクローズ
     *
     * @param connection
     */
    public static void closeConnection(Connection connection) {
        // Null is accepted so finally blocks can pass resources that were never opened; close
        // failures are swallowed so they do not hide an earlier exception.
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
            }
        }
    }

    /**
     * 結果セットのクローズ
     *
     * @param resultSet
     */
    public static void closeResultSet(ResultSet resultSet) {
        // Same null-tolerant, failure-swallowing close as for connections.
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
            }
        }
    }

    /**
     * ステートメントのクローズ
     *
     * @param statement
     */
    public static void closeStatement(Statement statement) {
        // Same null-tolerant, failure-swallowing close as for connections.
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
            }
        }
    }
}
