/*
 * Runs caller-supplied Python code in a separate runner process and returns the map that process
 * produces. execScript loads the jpy configuration into JVM system properties and checks that the
 * Python home, the libraries, the runner jar and two Python source files exist. It then serializes
 * the code, variables, attributes and a snapshot of server, account and user context into a
 * uniquely named file under jpy/tmp. execute starts the runner on that file and, until the runner
 * exits, polls the server work directory for storage and database files and passes them to their
 * handlers. The same file is then read back and deleted.
 */
package jp.co.eldeto.digi_biz.im_python_bridge;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import jp.co.eldeto.digi_biz.im_jpy_runner.SerializeObject;
import jp.co.eldeto.digi_biz.im_python_bridge.logic.DatabaseProcesser;
import jp.co.eldeto.digi_biz.im_python_bridge.logic.StorageProcesser;
import jp.co.eldeto.foundation.context.Contexts;
import jp.co.eldeto.foundation.context.model.AccountContext;
import jp.co.eldeto.foundation.database.exception.DatabaseException;
import jp.co.eldeto.foundation.service.client.information.Identifier;
import jp.co.eldeto.foundation.user_context.model.UserContext;
import jp.co.eldeto.system.platform.ServerContext;

public class PythonEasyUtil {

	/**
	 * Base of the runner's working directory and of the path given by jpy.jpyLib, both resolved
	 * against the server home directory.
	 */
	private static final String JPY_DIRECTORY = "jpy/";

	/**
	 * Holds the serialized request and result file; getTempPath resolves it and appends a trailing
	 * separator.
	 */
	private static final String JPY_DIRECTORY_TMP = "jpy/tmp/";
	/**
	 * Required on every call: execScript throws if this file is absent, and its keys become JVM
	 * system properties.
	 */
	private static final String JPY_CONFIG_RESOURCE =  "jpy/jpyconfig.properties";

	/**
	 * Started with java -jar; the two Python sources below are only checked for existence here and
	 * are not passed on the child's command line.
	 */
	private static final String IM_JPY_RUNNER = "jpy/im_jpy_runner-jar-with-dependencies.jar";
	private static final String IM_CONTEXT = "jpy/src/im_context.py";
	private static final String IM_STORAGE = "jpy/src/im_storage.py";

	/**
	 * Shared by every call and reloaded on each; load adds or overwrites keys but never removes
	 * one, so a key deleted from the file is not dropped by a later call, here or in the system
	 * properties.
	 */
	private static final Properties properties = new Properties();


	/**
	 * Returns the object from the Python side. An exception recorded by the Python side, or a
	 * runner that exits with a non-zero status, is thrown here in the caller's thread.
	 */
	public static HashMap<String ,Object> execScript(String pythonCode, HashMap<String ,String> variables, HashMap<String ,SerializeObject.AttributeType> attributes) throws Exception {

		// Both are filled by the checks below; any failed check throws before either value is
		// used.
		String jpyRunner_jar = "";
		String pythonHomePath = "";

		// The child's working directory. URL decoding turns an encoded home path into a usable
		// one, e.g. "/opt/im%20home/jpy" becomes "/opt/im home/jpy"; a plus sign stays as it is.
		String jpyDirPath = URLDecoder.decode(new File(ServerContext.getInstance().getHomeDirectoryPath(),JPY_DIRECTORY).getPath().replace("+", "%2B"), "UTF-8");

		// プロパティ読み込み
		File jpyPropFile = new File(ServerContext.getInstance().getHomeDirectoryPath(), JPY_CONFIG_RESOURCE).getAbsoluteFile();
		// The file is read again on every call, so a changed value applies to the next call.
		if (jpyPropFile.isFile()){
			try (Reader reader = new FileReader(jpyPropFile)){
				properties.load(reader);

				Set<String> propNames = properties.stringPropertyNames();
				for (String key : propNames) {
					String value = properties.getProperty(key);
					if (value != null) {
						// Copied globally because the checks below and execute read their settings
						// through System.getProperty, including jpy.debug.
						System.setProperty(key, value);
					}
				}
			}
		}else{
			throw new Exception("Configuration file is missing :" + jpyPropFile.getPath());
		}

		// チェック
		File python_home = new File(System.getProperty("jpy.pythonHome")).getAbsoluteFile();
		// jpy.pythonHome must be set in the configuration, since new File(null) throws
		// NullPointerException before this check runs; the accepted directory is appended to the
		// child's PATH in execute.
		if(python_home.isDirectory()) {
			pythonHomePath = python_home.getPath();
		} else {
			throw new Exception("Python Home directory is missing:" + python_home.getPath());
		}

		// A relative jpy.pythonLib resolves against the JVM's working directory, not the server
		// home directory as jpy.jpyLib does below.
		File python_lib = new File(System.getProperty("jpy.pythonLib")).getAbsoluteFile();
		if(!python_lib.isFile()) {
			throw new Exception("Configuration file is missing :" + python_lib.getPath());
		}

		// jpy.jpyLib is relative to the jpy directory, e.g. a value of lib/b gives
		// <home>/jpy/lib/b.
		File jpy_lib = new File(ServerContext.getInstance().getHomeDirectoryPath(), JPY_DIRECTORY + System.getProperty("jpy.jpyLib")).getAbsoluteFile();
		if(!jpy_lib.isFile()) {
			throw new Exception("Configuration file is missing :" + jpy_lib.getPath());
		}

		File jpyRunner = new File(ServerContext.getInstance().getHomeDirectoryPath(), IM_JPY_RUNNER).getAbsoluteFile();
		// This absolute path is the jar argument of the child's command.
		if(jpyRunner.isFile()) {
			jpyRunner_jar = jpyRunner.getPath();
		}else{
			throw new Exception("Jar file is missing :" + jpyRunner.getPath());
		}

		File imContext = new File(ServerContext.getInstance().getHomeDirectoryPath(), IM_CONTEXT).getAbsoluteFile();
		if(!imContext.isFile()) {
			throw new Exception("Python file is missing :" + imContext.getPath());
		}

		File imStorage = new File(ServerContext.getInstance().getHomeDirectoryPath(), IM_STORAGE).getAbsoluteFile();
		if(!imStorage.isFile()) {
			throw new Exception("Python file is missing :" + imStorage.getPath());
		}

		// シリアライズするデータの構築
		SerializeObject obj = new SerializeObject();
		// The code, its string variables and their attribute types are passed through unchecked.
		obj.setPythonCode(pythonCode);
		obj.setVariables(variables);
		obj.setAttributes(attributes);

		// 初期値設定
		obj.setException(null);
		// Result fields are cleared before writing, so a file that is read back with them
		// unchanged yields no exception and a null return.
		obj.setObject(null);
		obj.setPointer(0L);
		obj.setPythonVersion(null);
		// The context snapshot is taken in the calling thread before the child starts.
		obj.setImContext(imObjectCreate());

		// One name ties together the tmp file, the runner's argument and the work-directory files,
		// so calls with distinct identifiers do not share files.
		String serial_name = "im_jpy_" + Identifier.make();

		// jpy.debug may come from the configuration file, because its keys were copied into the
		// system properties above.
		if ("true".equals(System.getProperty("jpy.debug"))){
			System.out.println(getTempPath().concat(serial_name));
		}

		// シリアライズ＆書き込み
		try {
			// If writing fails, the finally block still removes any file left at this path.
			obj.write(getTempPath().concat(serial_name), obj);

			// Runs java -jar <runner> <serial_name> <tmp dir> with the jpy directory as the
			// working directory, and blocks until the child exits.
			int result =  execute(serial_name,pythonHomePath,jpyDirPath,"java", "-jar", jpyRunner_jar, serial_name, getTempPath());

			// Checked before reading back, so a runner that fails surfaces as this exception
			// rather than as a read of a file it may not have rewritten.
			if (result != 0) {
				throw new Exception("Runner process failed, exit value :" + result);
			}

			// デシリアライズ ＆読み出し
			obj = SerializeObject.read(getTempPath().concat(serial_name));

			if ("true".equals(System.getProperty("jpy.debug"))){
				System.out.println(obj.getPointer());
			}

			// エラーが発生している場合は通知
			if (obj.getException() != null) {
				throw obj.getException();
			}

			return obj.getObject();
		} finally {
			// 作成したシリアライズデータを削除する
			File target = new File(getTempPath().concat(serial_name)).getAbsoluteFile();
			// Runs on every path, including thrown exceptions, so request files do not pile up in
			// jpy/tmp; with jpy.debug the result of delete is printed.
			if (target.isFile()){
				if ("true".equals(System.getProperty("jpy.debug"))){
					System.out.println("delete:"+getTempPath().concat(serial_name));
					System.out.println("delete:"+target.delete());
				}else{
					target.delete();
				}
			}
		}
    }

	/**
	 * Starts the command, serves the child's work-directory files while it runs, and returns its
	 * exit value; an exception from a handler passes through the finally block and no value is
	 * returned.
	 */
	private static int execute(String file_name, String python_home_path, String runnerDirPath, String ... commands) throws IOException, InterruptedException, DatabaseException, SQLException {
		int nResult = 0;

		ProcessBuilder pb = new ProcessBuilder(commands);

		// 依存関係にあるライブラリの読み込み用に環境変数を設定する
		Map<String, String> env = pb.environment();
		String OS = System.getProperty("os.name").toLowerCase();
		// PATH gains the Python home after the inherited entries, and the separator is added only
		// when missing; e.g. on Linux /usr/bin becomes /usr/bin:/opt/python:.
		if (OS.contains("win")) {
		  String strPath = System.getenv("PATH");
		  strPath +=  strPath.endsWith(";")? "" :";";
		  env.put("PATH", strPath + python_home_path + ";"); // 既存のpathとpython_home_pathを連結
		  if ("true".equals(System.getProperty("jpy.debug"))){
				System.out.println(strPath + python_home_path + ";");
			}

		} else {
		  String strPath = System.getenv("PATH");
		  strPath +=  strPath.endsWith(":")? "" :":";
		  env.put("PATH", strPath + python_home_path + ":"); // 既存のpathとpython_home_pathを連結
		  if ("true".equals(System.getProperty("jpy.debug"))){
				System.out.println(strPath + python_home_path + ":");
			}

		}

		//作業ディレクトリ
		pb.directory(new File(runnerDirPath));
		// Stderr is merged into the standard output stream that isThread reads.
		pb.redirectErrorStream(true);
		Process process = pb.start();

		InputStreamThread isThread = new InputStreamThread(process.getInputStream());
		InputStreamThread esThread = new InputStreamThread(process.getErrorStream());
		isThread.start();
		esThread.start();

		// Relative to the server work directory; the prefix decides which handler workFileMonitor
		// calls.
		String storageFileTempName = "im_jpy_storage_tmp/"+file_name;
		String databaseFileTempName = "im_jpy_database_tmp/"+file_name;

		try {
			// Each pass calls workFileMonitor twice and each call sleeps 50 ms, so files are
			// checked about every 100 ms plus handler time.
			while (process.isAlive()) {

				//　storage機能処理
				workFileMonitor(ServerContext.getInstance().getWorkDirectoryPath(), storageFileTempName);

				//　database機能処理
				workFileMonitor(ServerContext.getInstance().getWorkDirectoryPath(), databaseFileTempName);

			}
			// Read only after isAlive has returned false, so exitValue does not throw
			// IllegalThreadStateException.
			nResult = process.exitValue();
		} finally {
			// Exchange files are removed once the child has exited, or once serving a request has
			// failed here; the child is then stopped, as it would wait for that answer forever.
			workFileDelete(ServerContext.getInstance().getWorkDirectoryPath(), storageFileTempName);
			workFileDelete(ServerContext.getInstance().getWorkDirectoryPath(), databaseFileTempName);

			// Ends the line of progress dots that workFileMonitor prints.
			System.out.println("");
			// The child has normally exited by this point; destroy matters when a handler threw
			// and the loop was left early.
			process.destroy();
		}

		// Child output is printed only after the child has finished, in the order it was
		// collected.
		for (int i = 0; i < isThread.getStringList().size(); i = i + 1) {
			System.out.println(isThread.getStringList().get(i));
		}

		for (int i = 0; i < esThread.getStringList().size(); i = i + 1) {
			System.out.println(esThread.getStringList().get(i));
		}

		return nResult;
	}

	/**
	 * Decodes like jpyDirPath and guarantees a trailing separator, because File.getPath drops it:
	 * /srv/im/jpy/tmp becomes /srv/im/jpy/tmp/, so concatenating the serial name lands inside the
	 * directory.
	 */
	private static String getTempPath() throws UnsupportedEncodingException{
		String strTemp = URLDecoder.decode(new File(ServerContext.getInstance().getHomeDirectoryPath(),JPY_DIRECTORY_TMP).getPath().replace("+", "%2B"), "UTF-8");
		strTemp += strTemp.endsWith(File.separator)? "" :File.separator;
		return strTemp;
	}

	/**
	 * Dispatches by prefix: a name under im_jpy_storage_tmp/ goes to storage handling, and one
	 * under im_jpy_database_tmp/ goes to database handling.
	 */
	private static void workFileMonitor(String work_dir_path, String fileTempName) throws InterruptedException, IOException, DatabaseException, SQLException {
		// Paces the polling loop in execute, which would otherwise spin on the CPU while the child
		// runs.
		Thread.sleep(50);

		// storage 一時処理用ファイル検出
		if(fileTempName.indexOf("im_jpy_storage_tmp/") == 0) {
			StorageProcesser.storageLogic(work_dir_path, fileTempName);
		}

		// database 一時処理用ファイル検出
		if(fileTempName.indexOf("im_jpy_database_tmp/") == 0) {
			DatabaseProcesser.databaseLogic(work_dir_path, fileTempName);
		}
		// One dot per poll as a progress trace; execute ends the line once the child exits.
		System.out.print(".");
	}

	/**
	 * Removes the base file and its _ok, _data and _error companions, e.g.
	 * im_jpy_database_tmp/im_jpy_X and im_jpy_database_tmp/im_jpy_X_ok. Each delete has its own
	 * try, so one failure does not stop the others, and a file that cannot be deleted is left
	 * without notice.
	 */
	private static void workFileDelete(String work_dir_path, String file_name) {

		try{
			// 一時処理用ファイル削除
			File data_file_temp = new File(work_dir_path ,file_name).getAbsoluteFile();
			if(data_file_temp.exists()) {
				data_file_temp.delete();
			}
		}catch(Exception e) {

		}

		try{
			// 一時処理用ファイル削除
			File ok_file_temp = new File(work_dir_path ,file_name + "_ok").getAbsoluteFile();
			if(ok_file_temp.exists()) {
				ok_file_temp.delete();
			}
		}catch(Exception e) {

		}

		try{
			// 一時処理用ファイル削除
			File data_file = new File(work_dir_path ,file_name + "_data").getAbsoluteFile();
			if(data_file.exists()) {
				data_file.delete();
			}
		}catch(Exception e) {

		}

		try{
			// 一時処理用ファイル削除
			File error_file = new File(work_dir_path ,file_name + "_error").getAbsoluteFile();
			if(error_file.exists()) {
				error_file.delete();
			}
		}catch(Exception e) {

		}
	}

	/**
	 * Builds a flat string map keyed Class.Property from the server, account and user contexts,
	 * and it is serialized with the request.
	 */
	private static HashMap<String,String> imObjectCreate() {
			HashMap<String,String> imObject = new HashMap<String,String>();

			imObject.put("ServerContext.ContextName", ServerContext.getInstance().getContextName());
			imObject.put("ServerContext.ContextPath", ServerContext.getInstance().getContextPath());
			// Backslashes become forward slashes, e.g. C:\im\home becomes C:/im/home; the regex
			// \\\\ matches a single backslash.
			imObject.put("ServerContext.HomeDirectoryPath", ServerContext.getInstance().getHomeDirectoryPath().replaceAll("\\\\", "/"));
			imObject.put("ServerContext.LogDirectoryPath", ServerContext.getInstance().getLogDirectoryPath().replaceAll("\\\\", "/"));
			imObject.put("ServerContext.ServerCharset", ServerContext.getInstance().getServerCharset());
			imObject.put("ServerContext.ServerInfo", ServerContext.getInstance().getServerInfo());
			imObject.put("ServerContext.WorkDirectoryPath", ServerContext.getInstance().getWorkDirectoryPath().replaceAll("\\\\", "/"));
			imObject.put("ServerContext.WorkManagerName", ServerContext.getInstance().getWorkManagerName());

			AccountContext accountContext= Contexts.get(AccountContext.class);
			imObject.put("AccountContext.CalendarId", accountContext.getCalendarId());
			imObject.put("AccountContext.DecimalFormatId", accountContext.getDecimalFormatId());
			imObject.put("AccountContext.Encoding", accountContext.getEncoding());
			imObject.put("AccountContext.HomeUrl", accountContext.getHomeUrl());
			imObject.put("AccountContext.Signature", accountContext.getSignature());
			imObject.put("AccountContext.TenantId", accountContext.getTenantId());
			imObject.put("AccountContext.ThemeId", accountContext.getThemeId());
			imObject.put("AccountContext.UserCd", accountContext.getUserCd());

			UserContext userContext = Contexts.get(UserContext.class);
			// When a department or the profile is absent, each of its keys is still written with
			// an empty string, so the map has the same key set in every case.
			if(userContext.getCurrentDepartment() != null){
				imObject.put("UserContext.CurrentDepartment.CompanyCd",userContext.getCurrentDepartment().getCompanyCd());
				imObject.put("UserContext.CurrentDepartment.DepartmentSetCd",userContext.getCurrentDepartment().getDepartmentSetCd());
				imObject.put("UserContext.CurrentDepartment.DepartmentCd",userContext.getCurrentDepartment().getDepartmentCd());
				imObject.put("UserContext.CurrentDepartment.DepartmentFullName",userContext.getCurrentDepartment().getDepartmentFullName());
				imObject.put("UserContext.CurrentDepartment.DepartmentName",userContext.getCurrentDepartment().getDepartmentName());
				imObject.put("UserContext.CurrentDepartment.DepartmentSearchName",userContext.getCurrentDepartment().getDepartmentSearchName());
				imObject.put("UserContext.CurrentDepartment.DepartmentShortName",userContext.getCurrentDepartment().getDepartmentShortName());

			}else{
				imObject.put("UserContext.CurrentDepartment.CompanyCd","");
				imObject.put("UserContext.CurrentDepartment.DepartmentSetCd","");
				imObject.put("UserContext.CurrentDepartment.DepartmentCd","");
				imObject.put("UserContext.CurrentDepartment.DepartmentFullName","");
				imObject.put("UserContext.CurrentDepartment.DepartmentName","");
				imObject.put("UserContext.CurrentDepartment.DepartmentSearchName","");
				imObject.put("UserContext.CurrentDepartment.DepartmentShortName","");
			}
			if(userContext.getMainDepartment() != null){
				imObject.put("UserContext.MainDepartment.CompanyCd",userContext.getMainDepartment().getCompanyCd());
				imObject.put("UserContext.MainDepartment.DepartmentSetCd",userContext.getMainDepartment().getDepartmentSetCd());
				imObject.put("UserContext.MainDepartment.DepartmentCd",userContext.getMainDepartment().getDepartmentCd());
				imObject.put("UserContext.MainDepartment.DepartmentFullName",userContext.getMainDepartment().getDepartmentFullName());
				imObject.put("UserContext.MainDepartment.DepartmentName",userContext.getMainDepartment().getDepartmentName());
				imObject.put("UserContext.MainDepartment.DepartmentSearchName",userContext.getMainDepartment().getDepartmentSearchName());
				imObject.put("UserContext.MainDepartment.DepartmentShortName",userContext.getMainDepartment().getDepartmentShortName());
			}else{
				imObject.put("UserContext.MainDepartment.CompanyCd","");
				imObject.put("UserContext.MainDepartment.DepartmentSetCd","");
				imObject.put("UserContext.MainDepartment.DepartmentCd","");
				imObject.put("UserContext.MainDepartment.DepartmentFullName","");
				imObject.put("UserContext.MainDepartment.DepartmentName","");
				imObject.put("UserContext.MainDepartment.DepartmentSearchName","");
				imObject.put("UserContext.MainDepartment.DepartmentShortName","");
			}
			if(userContext.getUserProfile() != null){
				imObject.put("UserContext.UserProfile.Address1",userContext.getUserProfile().getAddress1());
				imObject.put("UserContext.UserProfile.Address2",userContext.getUserProfile().getAddress2());
				imObject.put("UserContext.UserProfile.Address3",userContext.getUserProfile().getAddress3());
				imObject.put("UserContext.UserProfile.CountryCd",userContext.getUserProfile().getCountryCd());
				imObject.put("UserContext.UserProfile.EmailAddress1",userContext.getUserProfile().getEmailAddress1());
				imObject.put("UserContext.UserProfile.EmailAddress2",userContext.getUserProfile().getEmailAddress2());
				imObject.put("UserContext.UserProfile.ExtensionFaxNumber",userContext.getUserProfile().getExtensionFaxNumber());
				imObject.put("UserContext.UserProfile.ExtensionNumber",userContext.getUserProfile().getExtensionNumber());
				imObject.put("UserContext.UserProfile.FaxNumber",userContext.getUserProfile().getFaxNumber());
				imObject.put("UserContext.UserProfile.MobileEmailAddress",userContext.getUserProfile().getMobileEmailAddress());
				imObject.put("UserContext.UserProfile.MobileNumber",userContext.getUserProfile().getMobileNumber());
				imObject.put("UserContext.UserProfile.Notes",userContext.getUserProfile().getNotes());
				imObject.put("UserContext.UserProfile.Sex",userContext.getUserProfile().getSex());
				imObject.put("UserContext.UserProfile.TelephoneNumber",userContext.getUserProfile().getTelephoneNumber());
				imObject.put("UserContext.UserProfile.Url",userContext.getUserProfile().getUrl());
				imObject.put("UserContext.UserProfile.UserCd",userContext.getUserProfile().getUserCd());
				imObject.put("UserContext.UserProfile.UserName",userContext.getUserProfile().getUserName());
				imObject.put("UserContext.UserProfile.UserSearchName",userContext.getUserProfile().getUserSearchName());
				imObject.put("UserContext.UserProfile.ZipCode",userContext.getUserProfile().getZipCode());
			}else{
				imObject.put("UserContext.UserProfile.Address1","");
				imObject.put("UserContext.UserProfile.Address2","");
				imObject.put("UserContext.UserProfile.Address3","");
				imObject.put("UserContext.UserProfile.CountryCd","");
				imObject.put("UserContext.UserProfile.EmailAddress1","");
				imObject.put("UserContext.UserProfile.EmailAddress2","");
				imObject.put("UserContext.UserProfile.ExtensionFaxNumber","");
				imObject.put("UserContext.UserProfile.ExtensionNumber","");
				imObject.put("UserContext.UserProfile.FaxNumber","");
				imObject.put("UserContext.UserProfile.MobileEmailAddress","");
				imObject.put("UserContext.UserProfile.MobileNumber","");
				imObject.put("UserContext.UserProfile.Notes","");
				imObject.put("UserContext.UserProfile.Sex","");
				imObject.put("UserContext.UserProfile.TelephoneNumber","");
				imObject.put("UserContext.UserProfile.Url","");
				imObject.put("UserContext.UserProfile.UserCd","");
				imObject.put("UserContext.UserProfile.UserName","");
				imObject.put("UserContext.UserProfile.UserSearchName","");
				imObject.put("UserContext.UserProfile.ZipCode","");
			}

			return imObject;

	}
}
