/*
 * Converts a Gson tree into plain Java values by recursion. Null stays null, primitives become
 * Boolean, Double or String, arrays become ArrayList and objects become HashMap. Each nested
 * element goes back through this same method with the same type and context.
 */
package com.dalmevex.unity.android;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns JSON into plain Java values: Boolean, Double, String, ArrayList and HashMap
 */

public class NaturalDeserializer implements JsonDeserializer<Object> {
	@Override
	public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		if (json.isJsonNull()) {
			return null;
		}
		if (json.isJsonPrimitive()) {
			JsonPrimitive primitive = json.getAsJsonPrimitive();
			if (primitive.isBoolean()) {
				return primitive.getAsBoolean();
			} else if (primitive.isNumber()) {
				// Every number becomes a Double, so an integer 12 in the JSON comes back as 12.0.
				return primitive.getAsDouble();
			}
			return primitive.getAsString();
		}
		if (json.isJsonArray()) {
			ArrayList<Object> list = new ArrayList<Object>();
			for (JsonElement element : json.getAsJsonArray()) {
				list.add(deserialize(element, typeOfT, context));
			}
			return list;
		}
		// Only objects reach this point, because the null, primitive and array cases have already
		// returned; the HashMap keeps no key order.
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
			map.put(entry.getKey(), deserialize(entry.getValue(), typeOfT, context));
		}
		return map;
	}
}
