package jp.co.eldeto.digi_biz.im_python_bridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a stream of the runner line by line until it ends, keeping the lines.
 */
public class InputStreamThread extends Thread {

	private final InputStream inputStream;
	private final List<String> stringList = new ArrayList<String>();

	public InputStreamThread(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	@Override
	public void run() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				stringList.add(line);
			}
		} catch (IOException e) {
			stringList.add(e.toString());
		}
	}

	/**
	 * The lines read, once the stream has ended.
	 */
	public List<String> getStringList() throws InterruptedException {
		join();
		return stringList;
	}
}
