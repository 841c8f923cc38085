/*
 * Holds one keyword call: a class name, a method name, a JSON array of parameter specs and a
 * timeout. The target Method is found by mapping each spec's "type" label to a Java class, and the
 * argument array is built by converting each spec's "value" string. A nested JSON array stands for
 * one Object[] argument in both getKeywordMethod and getParams, so the parameter types and the
 * argument values line up position by position.
 */
import com.fpt.ivs.at.core.Constants;
import com.fpt.ivs.at.core.object.DatabaseQueryObject;
import com.fpt.ivs.at.core.object.ResponseObject;
import com.fpt.ivs.at.core.object.Result;
import com.fpt.ivs.at.core.object.TestDataObject;
import com.fpt.ivs.at.core.object.UIObject;
import com.fpt.ivs.at.core.object.WebServiceObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KeywordExecuteParam {
	private String className;
	private String methodName;
	/**
	 * Each element is either an object with "type" and "value" strings, or an array of such
	 * objects passed as a single Object[] argument.
	 */
	private JsonArray param;
	private int timeout;

	public KeywordExecuteParam(String className, String methodName, JsonArray param, int timeout) {
		this.className = className;
		this.methodName = methodName;
		this.param = param;
		this.timeout = timeout;
	}

	/**
	 * Several labels share one class: "Web UIObject" and "Mobile UIObject" both give UIObject, and
	 * the key-code labels give String. Any other label is loaded by its fully qualified name,
	 * which throws ClassNotFoundException if no such class exists.
	 */
	private Class<?> convertTypeToClass(String type) throws Exception {
		switch (type) {
			case "UIObject":
			case "Web UIObject":
			case "Mobile UIObject":
			case "Windows UIObject":
				return UIObject.class;
			case "WebServiceObject":
				return WebServiceObject.class;
			case "ResponseObject":
				return ResponseObject.class;
			case "String":
			case "AndroidKeyCode":
			case "KeyboardKeyCode":
				return String.class;
			case "Integer":
				return Integer.class;
			case "Double":
				return Double.class;
			case "Boolean":
				return Boolean.class;
			case "DatabaseQueryObject":
				return DatabaseQueryObject.class;
			case "TestDataObject":
				return TestDataObject.class;
			case "Result":
				return Result.class;
			default:
				return Class.forName(type);
		}
	}

	/**
	 * Only "java.util.Map" maps to a generic type; every other label throws
	 * ClassNotFoundException, which convertParamToValue takes as the signal to fall back to plain
	 * class conversion.
	 */
	private Type convertTypeWithGeneric(String type) throws Exception {
		switch (type) {
			case "java.util.Map": return new TypeToken<Map<?,?>>(){}.getType();
			default: throw new ClassNotFoundException("Cannot convert " + type + " to java type");
		}
	}

	public Class<?> getKeywordClass() throws Exception {
		return Class.forName(className);
	}

	public Method getKeywordMethod() throws Exception {
		Class<?> cls = getKeywordClass();
		List<Class<?>> paramList = new ArrayList<Class<?>>();
		
		for (int i = 0; i < param.size(); i++) {
			JsonElement type = param.get(i);
			
			// The element types inside a nested array are not checked; the array only matches a
			// parameter declared as Object[].
			if (type.isJsonArray()) {
				paramList.add(Object[].class);
			} else {
				paramList.add(convertTypeToClass(type.getAsJsonObject().get("type").getAsString()));
			}
		}
		
		// getDeclaredMethod needs exact parameter types and does not search superclasses, so a
		// keyword parameter declared as int will not match Integer.class.
		return cls.getDeclaredMethod(methodName, paramList.toArray(new Class[0]));
	}
	
	/**
	 * The value is always read as a string, even when it holds JSON; for example, type
	 * "java.util.Map" with value {"a":1} is parsed by Gson into a Map.
	 */
	private Object convertParamToValue(JsonObject param) throws Exception {
		String rawValue = param.get("value").getAsString();
		
		try {
			Type type = convertTypeWithGeneric(param.get("type").getAsString());
			return Constants.gs.fromJson(rawValue, type);
		} catch (ClassNotFoundException ex) {
			Class<?> type = convertTypeToClass(param.get("type").getAsString());
			
			// simple java types
			if (type.equals(String.class)) {
				return rawValue;
			}
			
			if (type.equals(Integer.class)) {
				// A value such as "1.5" or an empty string makes parseInt throw
				// NumberFormatException.
				return Integer.parseInt(rawValue);
			}
			
			if (type.equals(Double.class)) {
				return Double.parseDouble(rawValue);
			}
			
			if (type.equals(Boolean.class)) {
				// Any text other than "true" (ignoring case) yields false, so "yes" becomes false.
				return Boolean.parseBoolean(rawValue);
			}
			
			// other types
			return Constants.gs.fromJson(rawValue, type);
		}
	}

	/**
	 * Arguments come out in the same order getKeywordMethod builds parameter types; for example,
	 * [{String "x"}, [{Integer "1"}, {Integer "2"}]] yields {"x", Object[]{1, 2}}.
	 */
	public Object[] getParams() throws Exception {
		List<Object> params = new ArrayList<Object>();
		for (int i = 0; i < param.size(); i++) {
			JsonElement paramObj = param.get(i);
			if (paramObj.isJsonArray()) {
				JsonArray paramArr = paramObj.getAsJsonArray();
				List<Object> extraParamArr = new ArrayList<Object>();
				
				for (int j = 0; j < paramArr.size(); j++) {
					extraParamArr.add(convertParamToValue(paramArr.get(j).getAsJsonObject()));
				}
				
				params.add(extraParamArr.toArray(new Object[0]));
			} else {
				params.add(convertParamToValue(paramObj.getAsJsonObject()));
			}
		}
		
		return params.toArray(new Object[0]);
	}

	/**
	 * Main reads this value as minutes, and a value of 0 or less means no limit.
	 */
	public int getTimeout() {
		return timeout;
	}
}
