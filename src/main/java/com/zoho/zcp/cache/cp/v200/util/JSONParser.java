package com.zoho.zcp.cache.cp.v200.util;

import java.util.Map;

import org.json.JSONObject;

public class JSONParser {

  /**
   * Parses a JSON object; nested objects come back as maps and arrays as lists.
   */
  public static Map<String, Object> parseJsonToMap(String json) {
    return new JSONObject(json).toMap();
  }
}
