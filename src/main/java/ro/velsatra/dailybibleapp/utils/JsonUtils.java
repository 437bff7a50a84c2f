/*
 * Converts objects to and from JSON through one Gson instance, held by a singleton that either
 * static method creates on first use.
 */
package ro.velsatra.dailybibleapp.utils;

import com.google.gson.Gson;

public class JsonUtils {

  private static JsonUtils instance;

  private Gson gson = null;

  private JsonUtils() {
    gson = new Gson();
  }

  /**
   * object is written as modelClass, so the output holds that type's fields.
   */
  public static <T> String objToJson(Object object, Class<T> modelClass) throws Exception {
    if (instance == null)
      instance = new JsonUtils();
    return instance.gson.toJson(object, modelClass);
  }

  public static <T> T jsonToObj(String jsonString, Class<T> clazz) throws Exception {
    if (instance == null)
      instance = new JsonUtils();

    return instance.gson.fromJson(jsonString, clazz);
  }

}
