/*
 * Holds one run's exchange, serialized whole by write and read with Java object streams. The
 * caller fills the code, variables, attributes and context before the runner reads the file. The
 * runner fills the version, pointer, results or exception and writes the file back over itself.
 */
package jp.co.eldeto.digi_biz.im_jpy_runner;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * What PythonEasyUtil and the runner exchange through a file: the Python code and its inputs one
 * way, the results, Python's version and any exception back.
 */
public class SerializeObject implements Serializable {

	/**
	 * Both processes must load this class with the same id, or reading the other side's file
	 * fails.
	 */
	private static final long serialVersionUID = 1L;

	/** How an attribute is read back from Python. */
	public enum AttributeType {
		STRING, INTEGER, DOUBLE
	}

	private String pythonCode;
	/**
	 * Names and string values put into Python's main globals before the code runs.
	 */
	private HashMap<String, String> variables;
	/**
	 * Names read back from the globals after the run, each with the type it is read as.
	 */
	private HashMap<String, AttributeType> attributes;
	/**
	 * Keys and values copied into the context dictionary of Python's im_context module.
	 */
	private HashMap<String, String> imContext;
	/**
	 * The failure of the run; errors other than Exceptions arrive here wrapped.
	 */
	private Exception exception;
	/**
	 * Results keyed by attribute name, holding an Integer, Double or String.
	 */
	private HashMap<String, Object> object;
	/**
	 * Native address of the main globals, as jpy reports it.
	 */
	private long pointer;
	private String pythonVersion;

	/**
	 * Writes the argument rather than this, replacing whatever the file held.
	 */
	public void write(String path, SerializeObject obj) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
			out.writeObject(obj);
		}
	}

	/**
	 * Fails with ClassCastException if the file holds another type.
	 */
	public static SerializeObject read(String path) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
			return (SerializeObject) in.readObject();
		}
	}

	public String getPythonCode() {
		return pythonCode;
	}

	public void setPythonCode(String pythonCode) {
		this.pythonCode = pythonCode;
	}

	public HashMap<String, String> getVariables() {
		return variables;
	}

	public void setVariables(HashMap<String, String> variables) {
		this.variables = variables;
	}

	public HashMap<String, AttributeType> getAttributes() {
		return attributes;
	}

	public void setAttributes(HashMap<String, AttributeType> attributes) {
		this.attributes = attributes;
	}

	public HashMap<String, String> getImContext() {
		return imContext;
	}

	public void setImContext(HashMap<String, String> imContext) {
		this.imContext = imContext;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public HashMap<String, Object> getObject() {
		return object;
	}

	public void setObject(HashMap<String, Object> object) {
		this.object = object;
	}

	public long getPointer() {
		return pointer;
	}

	public void setPointer(long pointer) {
		this.pointer = pointer;
	}

	public String getPythonVersion() {
		return pythonVersion;
	}

	public void setPythonVersion(String pythonVersion) {
		this.pythonVersion = pythonVersion;
	}
}
