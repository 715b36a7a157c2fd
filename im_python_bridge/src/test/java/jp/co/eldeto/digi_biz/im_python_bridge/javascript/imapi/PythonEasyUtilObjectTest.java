/*
 * Tests the bridge end to end. Each test evaluates JavaScript in Rhino that builds a
 * PythonEasyUtil, runs setup calls and returns execScript's result. The helpers out and error then
 * assert success or failure and pull out the data or the message. The home folder is laid out
 * once, before any test, by a shell script. Its settings are system properties, so tests that
 * change them, or that change files under home, restore them in finally blocks for the tests that
 * follow.
 */
package jp.co.eldeto.digi_biz.im_python_bridge.javascript.imapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The jobs, each run as the host runs them: a JavaScript script makes a new PythonEasyUtil and calls
 * execScript, with a home laid out by jpy/layout-home.sh and the stand-ins' settings.
 */
public class PythonEasyUtilObjectTest {

	/**
	 * Absolute, so paths in the error messages match the paths built from it in the tests.
	 */
	private static final File home = new File("target/test-home").getAbsoluteFile();
	private static final Path storage = new File(home, "storage").toPath();
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between connections, so tables made
	 * here are visible to the code under test.
	 */
	private static final String database = "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1";

	@BeforeClass
	public static void layOutHome() throws Exception {
		// The script must exit with 0, or every test would run against a half-built home.
		assertEquals(0, new ProcessBuilder("bash", "../jpy/layout-home.sh", home.getPath()).inheritIO().start().waitFor());
		System.setProperty("ServerContext.HomeDirectoryPath", home.getPath());
		System.setProperty("ServerContext.WorkDirectoryPath", new File(home, "work").getPath());
		System.setProperty("PublicStorage.Root", storage.toString());
		System.setProperty("TenantDatabase.Url", database);
	}

	/** A new PythonEasyUtil, the JavaScript setup, then execScript of the Python lines; its result. */
	private static Scriptable run(String setup, String... python) throws Exception {
		// Escapes backslashes first, so the backslashes added for quotes and newlines are not
		// doubled; for example, print('a') becomes print(\'a\'), which fits in the single-quoted
		// JavaScript literal below.
		String code = String.join("\n", python).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n");
		Context cx = Context.enter();
		try {
			ScriptableObject scope = cx.initStandardObjects();
			ScriptableObject.defineClass(scope, PythonEasyUtilObject.class);
			// evaluateString returns the value of the last expression, which is execScript's
			// result object.
			return (Scriptable) cx.evaluateString(scope, "var u = new PythonEasyUtil();\n" + setup + "\nu.execScript('" + code + "')", "test", 1, null);
		} finally {
			Context.exit();
		}
	}

	private static Object get(Scriptable object, String name) {
		return ScriptableObject.getProperty(object, name);
	}

	/** Runs the Python lines, which must not fail, and returns their string attribute out. */
	private static String out(String... python) throws Exception {
		Scriptable result = run("u.addStringAttributes('out');", python);
		// The error message is the assertion text, so a failing Python run shows why.
		assertEquals(String.valueOf(get(result, "errorMessage")), false, get(result, "error"));
		return (String) get((Scriptable) get(result, "data"), "out");
	}

	/** Runs the Python lines, which must fail, and returns the error message. */
	private static String error(String... python) throws Exception {
		Scriptable result = run("", python);
		assertEquals(true, get(result, "error"));
		assertTrue(get(result, "stackTrace").toString().length() > 0);
		return (String) get(result, "errorMessage");
	}

	@Test
	public void runsPythonWithStringVariablesAndTypedAttributes() throws Exception {
		Scriptable result = run("u.addStringVariable('name', 'world'); u.addStringVariable('times', '3');"
				+ " u.addStringAttributes('s'); u.addIntegerAttributes('n'); u.addDoubleAttributes('d');",
				"s = 'Hello, ' + name + '!'", "n = len(name) * int(times)", "d = n / 6");
		assertEquals(false, get(result, "error"));
		Scriptable data = (Scriptable) get(result, "data");
		assertEquals("Hello, world!", get(data, "s"));
		assertEquals(15, get(data, "n"));
		assertEquals(2.5, get(data, "d"));
	}

	@Test
	public void printsDebugLinesOnlyWithJpyDebug() throws Exception {
		Path config = new File(home, "jpy/jpyconfig.properties").toPath();
		// ISO-8859-1 maps each byte to one character, so writing the string back in finally
		// restores the file byte for byte.
		String settings = new String(Files.readAllBytes(config), "ISO-8859-1");
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			out("print('printed by python')", "out = ''");
			assertTrue(printed.toString().contains("printed by python"));
			// With jpy.debug off, no delete line may appear.
			assertTrue(!printed.toString().contains("delete:"));
			// The next run reads the changed settings file, which turns the debug lines on.
			Files.write(config, settings.replace("jpy.debug=false", "jpy.debug=true").getBytes("ISO-8859-1"));
			out("out = ''");
			// The debug run prints the deleted exchange file, named under jpy/tmp with the im_jpy_
			// prefix.
			assertTrue(printed.toString().contains("delete:" + new File(home, "jpy/tmp/im_jpy_")));
			// Checks that Python's version string is printed.
			assertTrue(printed.toString().contains("3.11"));
		} finally {
			System.setOut(console);
			Files.write(config, settings.getBytes("ISO-8859-1"));
		}
	}

	@Test
	public void pythonExceptionComesBackAsError() throws Exception {
		assertTrue(error("raise ValueError('no such order')").contains("no such order"));
		// A Python that exits the process is reported through the runner's exit value, here 3.
		assertTrue(error("import os", "os._exit(3)").contains("exit value :3"));
	}

	@Test
	public void missingSetupFileComesBackAsError() throws Exception {
		for (String name : new String[] { "jpyconfig.properties", "lib/jpy.so", "im_jpy_runner-jar-with-dependencies.jar",
				"src/im_context.py", "src/im_storage.py" }) {
			File file = new File(home, "jpy/" + name);
			File hidden = new File(file.getPath() + ".hidden");
			// A failed rename fails the test. The finally block renames the file back even when
			// the assertion fails, so later names and tests find a complete home.
			assertTrue(file.renameTo(hidden));
			try {
				assertTrue(name, error("pass").contains(file.getPath()));
			} finally {
				hidden.renameTo(file);
			}
		}
	}

	@Test
	public void pythonReadsTheCallersContext() throws Exception {
		// Set before out runs, so the runner sees these values in its context dictionary.
		System.setProperty("ServerContext.ContextName", "portal");
		System.setProperty("AccountContext.UserCd", "user01");
		System.setProperty("UserContext.CurrentDepartment.DepartmentCd", "sales");
		String[] read = { "from im_context import context",
				"out = '|'.join(context[key] for key in ['ServerContext.ContextName', 'ServerContext.WorkDirectoryPath',"
						+ " 'AccountContext.UserCd', 'UserContext.CurrentDepartment.DepartmentCd', 'UserContext.MainDepartment.DepartmentCd'])" };
		try {
			String work = new File(home, "work").getPath();
			// The main department was never set, so its value is the empty string, which gives the
			// trailing |.
			assertEquals("portal|" + work + "|user01|sales|", out(read));
			System.clearProperty("UserContext.CurrentDepartment.DepartmentCd");
			// Once the current department's property is cleared, it also comes back empty.
			assertEquals("portal|" + work + "|user01||", out(read));
		} finally {
			System.clearProperty("ServerContext.ContextName");
			System.clearProperty("AccountContext.UserCd");
			System.clearProperty("UserContext.CurrentDepartment.DepartmentCd");
		}
	}

	@Test
	public void loadsAPublicStorageFile() throws Exception {
		Files.createDirectories(storage.resolve("in"));
		// Written as UTF-8 with non-ASCII text, to check that load keeps the bytes and Python
		// reads them back unchanged.
		Files.write(storage.resolve("in/report.txt"), "月次 report".getBytes("UTF-8"));
		assertEquals("月次 report", out("import im_storage", "im_storage.load('in/report.txt', 'tmp/report.txt')",
				"out = open('tmp/report.txt', encoding='utf-8').read()"));
		assertTrue(error("import im_storage", "im_storage.load('in/missing.txt', 'tmp/missing.txt')").contains("in/missing.txt"));
	}

	@Test
	public void sendsALocalFileToPublicStorage() throws Exception {
		Files.createDirectories(storage.resolve("out"));
		Files.write(storage.resolve("out/old.txt"), "old".getBytes("UTF-8"));
		// The first send must create the missing out/new folder, and the second must overwrite the
		// existing old.txt.
		out("import im_storage", "open('tmp/sent.txt', 'w').write('sent')",
				"im_storage.send('tmp/sent.txt', 'out/new/sent.txt')", "im_storage.send('tmp/sent.txt', 'out/old.txt')", "out = ''");
		assertEquals("sent", new String(Files.readAllBytes(storage.resolve("out/new/sent.txt")), "UTF-8"));
		assertEquals("sent", new String(Files.readAllBytes(storage.resolve("out/old.txt")), "UTF-8"));
		assertTrue(error("import im_storage", "im_storage.send('tmp/missing.txt', 'out/missing.txt')").contains("tmp/missing.txt"));
	}

	@Test
	public void selectsRowsForEachSql() throws Exception {
		try (Connection connection = DriverManager.getConnection(database)) {
			connection.createStatement().execute("CREATE TABLE ITEM (CODE VARCHAR(10), NAME VARCHAR(20), PRICE INT)");
			connection.createStatement().execute("INSERT INTO ITEM VALUES ('A1', 'ペン, 黒', 120), ('B2', 'note', NULL)");
		}
		assertEquals("[[{\"CODE\": \"A1\", \"NAME\": \"\\u30da\\u30f3, \\u9ed2\", \"PRICE\": \"120\"}, {\"CODE\": \"B2\", \"NAME\": \"note\", \"PRICE\": null}],"
				+ " [{\"N\": \"2\"}]]", out("import im_storage, json",
				"out = json.dumps(im_storage.select(['SELECT * FROM ITEM ORDER BY CODE', 'SELECT COUNT(*) AS N FROM ITEM']), sort_keys=True)"));
		assertTrue(error("import im_storage", "im_storage.select(['SELECT * FROM NO_SUCH_TABLE'])").contains("NO_SUCH_TABLE"));
		// After both the successful and the failed select, the temporary database folder under
		// work must be empty.
		assertEquals(0, new File(home, "work/im_jpy_database_tmp").list().length);
	}

	@Test
	public void execUpdatesAndCommits() throws Exception {
		try (Connection connection = DriverManager.getConnection(database)) {
			connection.createStatement().execute("CREATE TABLE STOCK (CODE VARCHAR(10), QTY INT)");
			connection.createStatement().execute("INSERT INTO STOCK VALUES ('A1', 1), ('B2', 2)");
		}
		// exec returns one count per statement: 1 row inserted, then 3 rows updated, since C3
		// already exists by then.
		assertEquals("[1, 3]", out("import im_storage",
				"out = str(im_storage.exec([\"INSERT INTO STOCK VALUES ('C3', 3)\", 'UPDATE STOCK SET QTY = QTY * 10']))"));
		try (Connection connection = DriverManager.getConnection(database);
				ResultSet rows = connection.createStatement().executeQuery("SELECT SUM(QTY) FROM STOCK")) {
			rows.next();
			// A new connection reads 10 + 20 + 30 = 60, which holds only if exec committed.
			assertEquals(60, rows.getInt(1));
		}
	}
}
