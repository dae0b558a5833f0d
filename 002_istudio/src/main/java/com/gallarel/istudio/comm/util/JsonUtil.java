/*
 * Reads members out of Gson JsonObjects; the class is abstract and its methods are instance
 * methods, so it is used through subclasses. Every accessor goes through getJsonElement, which
 * throws JsonParsingException only when a required member is absent. A member present as JSON null
 * passes that check and then yields null, an empty string or an empty list.
 */
package com.gallarel.istudio.comm.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.gallarel.istudio.comm.exception.JsonParsingException;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class JsonUtil {

	public JsonObject getRootObject(String inputJson)
			throws JsonSyntaxException {
		// getAsJsonObject throws IllegalStateException when the text parses to something other
		// than an object, such as an array.
		JsonObject jsonObject = new JsonParser().parse(inputJson)
				.getAsJsonObject();
		return jsonObject;
	}

	public JsonObject getJsonObject(JsonObject inputJsonObject,
			String memberName, boolean required) throws JsonParsingException {

		JsonElement jsonElement = getJsonElement(inputJsonObject, memberName,
				required);
		if (jsonElement == null || jsonElement.isJsonNull()) {
			return null;
		}

		return jsonElement.getAsJsonObject();
	}

	public JsonArray getJsonArray(JsonObject jsonObject, String memberName,
			boolean required) throws JsonParsingException {
		JsonElement jsonElement = getJsonElement(jsonObject, memberName,
				required);

		if (jsonElement == null || jsonElement.isJsonNull()) {
			return null;
		}

		return jsonElement.getAsJsonArray();
	}

	public String getAsString(JsonObject jsonObject, String memberName,
			boolean required) throws JsonParsingException {
		JsonElement jsonElement = getJsonElement(jsonObject, memberName,
				required);

		if (jsonElement == null || jsonElement.isJsonNull()) {
			return "";
		}

		// Missing or null members read as an empty string instead of null.
		return jsonElement.getAsString();
	}

	public ArrayList<String> getAsArray(JsonObject jsonObject,
			String memberName, boolean required) throws JsonParsingException {

		ArrayList<String> rtnArray = new ArrayList<String>();

		JsonArray jsonArray = getJsonArray(jsonObject, memberName, required);
		if (jsonArray == null)
			return rtnArray;

		Iterator<JsonElement> iter = jsonArray.iterator();
		JsonElement jsonElement = null;
		while (iter.hasNext()) {

			jsonElement = iter.next();
			if (!jsonElement.isJsonNull()) {
				// Null elements are skipped, so the list can be shorter than the JSON array: ["a",
				// null, 3] gives [a, 3].
				rtnArray.add("" + jsonElement.getAsString());
			}
		}

		return rtnArray;
	}

	private JsonElement getJsonElement(JsonObject inputJsonObject,
			String memberName, boolean required) throws JsonParsingException {

		JsonElement jsonElement = inputJsonObject.get(memberName);
		// Only absence is checked; JsonObject.get returns a JsonNull, not null, for an explicit
		// null value.
		if (required && (jsonElement == null)) {
			throw new JsonParsingException("Member not found : " + memberName);
		}

		return jsonElement;
	}
}
