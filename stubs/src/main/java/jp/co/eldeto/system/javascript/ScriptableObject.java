package jp.co.eldeto.system.javascript;

/** Stand-in for the host platform's base of the objects that it defines in its JavaScript engine. */
public abstract class ScriptableObject extends org.mozilla.javascript.ScriptableObject {

	private static final long serialVersionUID = 1L;
}
