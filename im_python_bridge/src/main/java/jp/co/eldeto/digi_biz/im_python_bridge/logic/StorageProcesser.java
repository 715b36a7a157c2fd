/*
 * Copies one file between the local filesystem and public storage as directed by a properties work
 * file. Mode "load" copies storage path "from" to local path "to", and mode "send" streams local
 * path "from" into storage path "to" in 1 MB chunks. An existing target is deleted first in both
 * modes. The work file is renamed with "_ok" on success, or "_error" when the source is missing,
 * the mode is unknown, or a send fails while streaming.
 */
package jp.co.eldeto.digi_biz.im_python_bridge.logic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import jp.co.eldeto.foundation.service.client.file.PublicStorage;

public class StorageProcesser {
	/**
	 * 公用ストレージ制御
	 * 
	 */
	public static void storageLogic(String workDirectoryPath,String fileName) throws InterruptedException, IOException {

		// Anything other than an existing regular file is ignored with no rename.
		File workFile = new File(workDirectoryPath,fileName).getAbsoluteFile();
		
		if (workFile.isFile()) {
			Properties properties = new Properties();
			InputStream workFileStream = new FileInputStream(workFile);
			InputStream source = null;
			try {
			properties.load(workFileStream);
				if ("true".equals(System.getProperty("jpy.debug"))) {
					System.out.println(properties.getProperty("mode"));
					System.out.println(properties.getProperty("from"));
					System.out.println(properties.getProperty("to"));
				}
				if ("load".equals(properties.getProperty("mode"))) {
					// fromで指定したファイルが存在するかチェック
					PublicStorage storageFile  = new PublicStorage(properties.getProperty("from"));
					if (storageFile.isFile()) {
						source = storageFile.open();

						// toで指定したファイルが存在すれば削除
						Path target = Paths.get(properties.getProperty("to"));
						// Files.copy without a replace option fails if the target exists, so the
						// old local file is deleted first.
						if (Files.exists(target)) {
							Files.delete(target);
						}
						// ファイルのコピー
						Files.copy(source, target);
						source.close();
						source = null;

						workFileStream.close();
						workFileStream = null;
						// ステータスを_okで閉じる
						workFile.renameTo(new File(workDirectoryPath,fileName+"_ok").getAbsoluteFile());

					} else {
						workFileStream.close();
						workFileStream = null;
						System.err.println("PublicStorage file is missing :"+properties.getProperty("from"));
						workFile.renameTo(new File(workDirectoryPath,fileName+"_error").getAbsoluteFile());
					}

				} else if ("send".equals(properties.getProperty("mode"))) {
					// fromで指定したファイルが存在するかチェック
					Path target = Paths.get(properties.getProperty("from"));
					if (Files.exists(target)) {
						// toで指定したファイルが存在すれば削除
						PublicStorage storageFile  = new PublicStorage(properties.getProperty("to"));
						if (storageFile.isFile()) {
							// The old storage file is removed so create writes fresh content.
							storageFile.remove();
						}

						// 1MBずつストレージへ書き出す
						source = new FileInputStream(properties.getProperty("from"));
						try (InputStream inputStream = source ;
								OutputStream outputStream = storageFile.create() ){
							byte[] b = new byte[1024*1024];
							int size;
							// read returns -1 only at end of input, which ends the loop; each pass
							// writes exactly the bytes read.
							while ( (size = inputStream.read(b,0,b.length) ) >= 0 ){
								outputStream.write(b, 0, size);
							}
							outputStream.flush();
						} catch(IOException e) {
							workFileStream.close();
							workFileStream = null;
							System.err.println(e.getLocalizedMessage());
							workFile.renameTo(new File(workDirectoryPath,fileName+"_error").getAbsoluteFile());
							return;
						}
						source.close();
						source = null;
						workFileStream.close();
						workFileStream = null;
						// ステータスを_okで閉じる
						workFile.renameTo(new File(workDirectoryPath,fileName+"_ok").getAbsoluteFile());

					} else {
						workFileStream.close();
						workFileStream = null;
						System.err.println("Origin file is missing :"+properties.getProperty("from"));
						workFile.renameTo(new File(workDirectoryPath,fileName+"_error").getAbsoluteFile());
					}
				} else {
						workFileStream.close();
						workFileStream = null;
						System.err.println("Mode is missing :"+properties.getProperty("mode"));
						workFile.renameTo(new File(workDirectoryPath,fileName+"_error").getAbsoluteFile());
				}
			} finally {
				try {
					// This closes whatever an exception left open on the load path or before
					// streaming started.
					if (workFileStream != null) { workFileStream.close(); }
					if (source != null) { source.close(); }
				} catch (IOException e) {}
			}

		}
	}
}
