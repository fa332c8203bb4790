/* Stand-in of the Facebook SDK 3.x (a sign-in service, not rebuilt here): only the members that the app calls. */
package com.facebook.model;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The typed getters and setters of a GraphObject interface read and write the properties of one
 * JSONObject: getMudRun and setMudRun stand for "mud_run".
 */
public interface GraphObject {

	JSONObject getInnerJSONObject();

	void setProperty(String propertyName, Object propertyValue);

	final class Factory {

		private Factory() {}

		public static <T extends GraphObject> T create(Class<T> graphObjectClass) {
			return create(new JSONObject(), graphObjectClass);
		}

		public static <T extends GraphObject> T create(final JSONObject state, Class<T> graphObjectClass) {
			Object proxy = Proxy.newProxyInstance(graphObjectClass.getClassLoader(), new Class<?>[] { graphObjectClass }, new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws JSONException {
					String name = method.getName();
					if (method.getDeclaringClass() == Object.class)
						return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? state.hashCode() : state.toString();
					if (name.equals("getInnerJSONObject"))
						return state;
					if (name.equals("setProperty")) {
						state.put((String) args[0], value(args[1]));
						return null;
					}
					// Names come only from camel case; the SDK also honours @PropertyName, which
					// is ignored here.
					String property = name.substring(3).replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
					if (name.startsWith("set")) {
						state.put(property, value(args[0]));
						return null;
					}
					Object value = state.opt(property);
					Class<?> type = method.getReturnType();
					if (value instanceof JSONObject && GraphObject.class.isAssignableFrom(type))
						return create((JSONObject) value, type.asSubclass(GraphObject.class));
					if (value == null || value == JSONObject.NULL)
						return null;
					// Arrays come back as raw JSONArray here; the SDK wraps them as
					// GraphObjectList.
					return type == String.class ? value.toString() : value;
				}
			});
			return graphObjectClass.cast(proxy);
		}

		private static Object value(Object value) {
			return value instanceof GraphObject ? ((GraphObject) value).getInnerJSONObject() : value;
		}
	}
}
