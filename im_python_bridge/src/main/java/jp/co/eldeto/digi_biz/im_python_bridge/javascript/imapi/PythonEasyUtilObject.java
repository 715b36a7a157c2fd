/*
 * Collects named string inputs and typed output attribute names from script code, then runs a
 * Python script with them through PythonEasyUtil.execScript and wraps the outcome in a
 * script-visible result object. Callers register variables and attributes first and call
 * jsFunction_execScript last. Both maps live on the instance, so later runs reuse every earlier
 * registration. The result always carries an "error" flag; success adds the returned map under
 * "data", and failure adds "stackTrace" and "errorMessage".
 */
package jp.co.eldeto.digi_biz.im_python_bridge.javascript.imapi;

import java.io.Serializable;
import java.util.HashMap;

import jp.co.eldeto.digi_biz.im_jpy_runner.SerializeObject;
import jp.co.eldeto.digi_biz.im_python_bridge.PythonEasyUtil;
import jp.co.eldeto.system.javascript.ScriptableObject;
import jp.co.eldeto.system.javascript.imapi.ValueObject;

/**
 * Python連携 簡易ユーティリティクラス
 * 
 */
public class PythonEasyUtilObject extends ScriptableObject
		implements Serializable {
private static final long serialVersionUID = 1L;

	/**
	 * Input variable name to string value; adding the same name again replaces its value.
	 */
	private HashMap<String, String> inputItem;
	/**
	 * Output attribute name to expected type; registering a name twice keeps the last type, e.g.
	 * string then integer leaves INTEGER.
	 */
	private HashMap<String, SerializeObject.AttributeType> outputItem;

	public PythonEasyUtilObject() {
		inputItem = new HashMap<String, String>();
		outputItem = new HashMap<String, SerializeObject.AttributeType>();
	}
	
	public void jsFunction_addStringVariable(String variableName, String value) {
		inputItem.put(variableName, value);
	}

	public void jsFunction_addStringAttributes(String attributeName) {
		outputItem.put(attributeName, SerializeObject.AttributeType.STRING);
	}
	
	public void jsFunction_addIntegerAttributes(String attributeName) {
		outputItem.put(attributeName, SerializeObject.AttributeType.INTEGER);
	}

	public void jsFunction_addDoubleAttributes(String attributeName) {
		outputItem.put(attributeName, SerializeObject.AttributeType.DOUBLE);
	}
	
	public ScriptableObject jsFunction_execScript(String scriptData) {
		// Any Throwable from the run, Errors included, is caught and returned as an error result
		// instead of reaching the script.
		try {
			HashMap<String, Object> data = PythonEasyUtil.execScript(scriptData, inputItem, outputItem);
			ValueObject result = createResult();
			result.put("data", result, data);
			return result;
		} catch (Throwable e) {
			return createResult(true, e);
		}
	}

	/**
	 * 正常時正常オブジェクト作成
	 * 
	 * @return
	 */
	private static ValueObject createResult() {
		return createResult(false, null);
	}

	/**
	 * 戻り値作成
	 * @param isError
	 * @param e
	 * @return
	 */
	private static ValueObject createResult(boolean isError, Throwable e) {
		ValueObject result = new ValueObject();
		result.put("error", result, isError);

		if (e != null) {
			StackTraceElement[] elements = e.getStackTrace();
			StringBuffer msgs = new StringBuffer("");
			// The first line holds the exception class and message; stack frames are appended
			// after it with no separator between them.
			msgs.append( e.getClass() + " " + e.getMessage() + "\n");
			for(StackTraceElement element:elements) {
				msgs.append(element.toString());
			}
			result.put("stackTrace", result, msgs.toString());
			result.put("errorMessage", result, e.getMessage());
		}
		
		return result;
	}

	/**
	 * クラス名を返却します。Rhino準拠
	 * @see ScriptableObject#getClassName();
	 */
	public String getClassName() {
		return "PythonEasyUtil";
	}
}
