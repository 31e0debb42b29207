/*
 * Builds an object of a given class from a JSONObject by reflection. populateObjectFromJSON makes
 * an instance with the no-argument constructor and sets each public, non-static, non-final field
 * from the key of the same name. convert turns each JSON value into the field's type, calling back
 * into populateObjectFromJSON for nested objects and into itself for array elements.
 */
package com.zalvovo.strmobiltv.networking;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Fills the public fields of a response class from JSON by name. Missing keys and JSON null keep
 * the field's default.
 */
public class JSONParser
{
	public static <T> T populateObjectFromJSON(Class<T> cls, JSONObject json) throws Exception
	{
		T obj = cls.getDeclaredConstructor().newInstance();
		for (Field field : cls.getFields())
		{
			if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()) || json.isNull(field.getName()))
			{
				continue;
			}
			field.set(obj, convert(field.getType(), json.get(field.getName())));
		}
		return obj;
	}

	static Object convert(Class<?> type, Object value) throws Exception
	{
		if (type == String.class)
		{
			return value.toString();
		}
		if (type == boolean.class || type == Boolean.class)
		{
			return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
		}
		if (type.isPrimitive() || Number.class.isAssignableFrom(type))
		{
			// Strings are parsed as doubles first, so "42" becomes 42.0 and then 42 for an int
			// field; a JSON 3.9 given to an int field is cut to 3.
			Number n = value instanceof Number ? (Number) value : Double.valueOf(value.toString());
			if (type == int.class || type == Integer.class) return n.intValue();
			if (type == long.class || type == Long.class) return n.longValue();
			if (type == float.class || type == Float.class) return n.floatValue();
			return n.doubleValue();
		}
		if (type.isArray())
		{
			JSONArray array = (JSONArray) value;
			Object result = Array.newInstance(type.getComponentType(), array.length());
			for (int i = 0; i < array.length(); i++)
			{
				// Null elements are skipped, leaving the array's default there (null, 0 or false).
				if (!array.isNull(i))
				{
					Array.set(result, i, convert(type.getComponentType(), array.get(i)));
				}
			}
			return result;
		}
		return populateObjectFromJSON(type, (JSONObject) value);
	}
}
