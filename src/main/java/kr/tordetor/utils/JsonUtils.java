/*
 * Converts between JSON text and string-keyed maps using Jackson. Each call creates a new
 * ObjectMapper, and Jackson's checked JsonProcessingException is rethrown wrapped in
 * RuntimeException.
 */
package kr.tordetor.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class JsonUtils {
	public static <T extends Object> String toJsonString(Map<String, T> map){
		return toString(map);
	}
	public static <T> Map<String, T>  fromJsonString(String jsonString){
		ObjectMapper om = new ObjectMapper();
		try {
			// T is erased at runtime, so values come back as Jackson's default types (maps, lists,
			// strings, numbers, booleans) whatever T is.
			return om.readValue(jsonString, new TypeReference<HashMap<String, T>>(){});
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}

	private static String toString(Object object){
		ObjectMapper om = new ObjectMapper();
		try {
			return om.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}
}
