package jp.co.eldeto.system.javascript.imapi;

import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptRuntime;

import jp.co.eldeto.system.javascript.ScriptableObject;

/**
 * Stand-in for the host platform's plain JavaScript object: what is put is read back by a script,
 * a Java map as a nested object.
 */
public class ValueObject extends ScriptableObject {

	private static final long serialVersionUID = 1L;

	public ValueObject() {
		Context cx = Context.getCurrentContext();
		if (cx != null && ScriptRuntime.hasTopCall(cx)) {
			Scriptable scope = ScriptRuntime.getTopCallScope(cx);
			setParentScope(scope);
			setPrototype(getObjectPrototype(scope));
		}
	}

	@Override
	public void put(String name, Scriptable start, Object value) {
		if (value instanceof Map) {
			ValueObject object = new ValueObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				object.put(String.valueOf(entry.getKey()), object, entry.getValue());
			}
			value = object;
		}
		super.put(name, start, value);
	}

	@Override
	public String getClassName() {
		return "Object";
	}
}
