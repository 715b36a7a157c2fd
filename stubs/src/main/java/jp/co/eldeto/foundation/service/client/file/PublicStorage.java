package jp.co.eldeto.foundation.service.client.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Stand-in for the host platform's public storage: a path names a file under the folder of the
 * system property PublicStorage.Root.
 */
public class PublicStorage {

	private final File file;

	public PublicStorage(String path) {
		file = new File(System.getProperty("PublicStorage.Root", "storage"), path);
	}

	public boolean isFile() {
		return file.isFile();
	}

	public InputStream open() throws IOException {
		return new FileInputStream(file);
	}

	public void remove() throws IOException {
		Files.delete(file.toPath());
	}

	public OutputStream create() throws IOException {
		file.getParentFile().mkdirs();
		return new FileOutputStream(file);
	}
}
