/*
 * Reads the exchange file named by the two arguments, starts Python through jpy, fills the
 * im_context module and the main globals with the given strings, and runs the Python code. It then
 * reads each requested attribute back with its declared type. Once the file has been read, the
 * finally block writes the same object back over it, carrying either the results or the failure.
 * Python is stopped only after that write.
 */
package jp.co.eldeto.digi_biz.im_jpy_runner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jpy.PyDictWrapper;
import org.jpy.PyInputMode;
import org.jpy.PyLib;
import org.jpy.PyModule;
import org.jpy.PyObject;

/**
 * The runner's main, started by PythonEasyUtil in &lt;home&gt;/jpy/ with the serial name and the temp
 * folder: runs the Python code of the SerializeObject there through jpy and writes the results back
 * over the same file.
 */
public class JpyRunner {

	public static void main(String[] args) throws Exception {
		// The folder and the serial name are joined with no separator, so args[1] must already end
		// in one.
		String path = args[1] + args[0];
		SerializeObject obj = SerializeObject.read(path);
		// Set only once startPython returns, so stopPython is never called on a Python that never
		// started.
		boolean started = false;
		try {
			// jpy loads its settings from jpyconfig.properties in the working folder.
			PyLib.isPythonRunning();
			PyLib.setPythonHome(System.getProperty("jpy.pythonHome"));
			// Python's module path is the src folder under the working folder, which is where
			// im_context is imported from.
			PyLib.startPython(new File("src").getAbsolutePath());
			started = true;
			obj.setPythonVersion(PyLib.getPythonVersion());

			PyModule imContext = PyModule.importModule("im_context");
			imContext.setAttribute("serial_name", args[0]);
			PyDictWrapper context = imContext.getAttribute("context").asDict();
			for (Map.Entry<String, String> entry : obj.getImContext().entrySet()) {
				context.setItem(entry.getKey(), entry.getValue());
			}

			PyObject globals = PyLib.getMainGlobals();
			PyDictWrapper values = globals.asDict();
			for (Map.Entry<String, String> entry : obj.getVariables().entrySet()) {
				values.setItem(entry.getKey(), entry.getValue());
			}
			obj.setPointer(globals.getPointer());
			if ("true".equals(System.getProperty("jpy.debug"))) {
				System.out.println(obj.getPythonVersion());
				System.out.println(obj.getPointer());
			}
			// The same dictionary serves as both globals and locals, so top-level assignments land
			// in values, which is read below.
			PyObject.executeCode(obj.getPythonCode(), PyInputMode.SCRIPT, globals, globals);

			HashMap<String, Object> object = new HashMap<String, Object>();
			for (Map.Entry<String, SerializeObject.AttributeType> entry : obj.getAttributes().entrySet()) {
				PyObject value = values.getItem(entry.getKey());
				switch (entry.getValue()) {
				case INTEGER:
					object.put(entry.getKey(), value.getIntValue());
					break;
				case DOUBLE:
					object.put(entry.getKey(), value.getDoubleValue());
					break;
				// STRING and any other type fall through to a string read.
				default:
					object.put(entry.getKey(), value.getStringValue());
				}
			}
			obj.setObject(object);
		} catch (Exception e) {
			obj.setException(e);
		} catch (Throwable e) {
			// Errors that are not Exceptions are wrapped, because the field that carries them back
			// holds only an Exception.
			obj.setException(new Exception(e));
		} finally {
			obj.write(path, obj);
			if (started) {
				PyLib.stopPython();
			}
		}
	}
}
