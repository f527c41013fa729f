/*
 * Bridges calls between Java proxies and native objects, using JSON text as the payload format.
 * invokeMethod calls a named method by reflection with a parsed JSONObject. The two
 * performSelector helpers forward a CallbackPayload's string form to the proxy's native
 * performSelector. The marshalTo helpers unpack a JSON array string whose element 0 holds a single
 * value; they log bad input and fall back to an empty container or a default rather than throw.
 */
package com.drarovex.objcproxy;

import android.util.Log;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjCProxyHelper {

  private static String TAG = "ObjCProxyHelper";

  public static String invokeMethod(ObjCProxy callee, String methodName, String params)
  {
    Log.v(TAG, " called from JavaProxy with methodName " + methodName);
    try {
      // getDeclaredMethod finds only a method declared on the callee's own class with exactly one
      // JSONObject parameter, not an inherited one. A missing method throws NoSuchMethodException,
      // which is rethrown below.
      Method method = callee.getClass().getDeclaredMethod(methodName, JSONObject.class);
      JSONObject param = null; // a null payload is passed through as a null parameter
      if (params != null)
        param = new JSONObject(params);
      // The result comes back in its toString form, so a JSONObject result is returned as JSON
      // text and a void method yields null.
      Object retVal = method.invoke(callee, param);
      if (retVal != null) {
        return retVal.toString();
      }
      else {
        return null;
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed method invokation due to: ", e);
      // Every failure, including invalid JSON in params and an exception thrown by the target
      // method, becomes an unchecked exception, so null here never means an error.
      throw new RuntimeException("Failed to invoke method " + methodName + " due to exception: ", e);
    }
  }
  /**
   * Runs the native call on a new thread and returns at once, so no result is available;
   * useMainThread is passed to native code unchanged.
   */
  public static void performAsyncSelectorWithPayload(final AbstractObjCProxy callee, final String methodname, final CallbackPayload payload, final boolean useMainThread)
  {
      Thread thread = new Thread(){public void run(){
          callee.performSelector(callee.getObjcObject(), methodname, payload.toString(), useMainThread);
      }};
      thread.start();
  }

  /**
   * Blocks until the native performSelector returns and always passes true for useMainThread. A
   * null payload is replaced by a fresh CallbackPayload so native code still gets its string form.
   */
  public static String performSelectorWithPayload(final ObjCProxy callee, final String methodname, final CallbackPayload payload)
  {
      String retVal;
      if (payload != null) {
          retVal = callee.performSelector(callee.getObjcObject(), methodname, payload.toString(), true);
      } else {
          retVal = callee.performSelector(callee.getObjcObject(), methodname, new CallbackPayload().toString(), true);
      }

      return retVal;
  }

  /**
   * Null and unparsable input both give an empty array, so callers reading element 0 get a
   * JSONException rather than a null.
   */
  public static JSONArray marshalToJSONArray(String payload) {
      JSONArray params;
      if (payload == null) {
          params = new JSONArray();
      } else {
          try {
              params = new JSONArray(payload);
          } catch (JSONException ex) {
              Log.e(TAG, "Expected: JSON Array String.  Actual: " + payload);
              params = new JSONArray();
          }
      }
      return params;
  }

  /**
   * Same rule as the array case: null or invalid text gives an empty JSONObject.
   */
  public static JSONObject marshalToJSONObject(String payload) {
      JSONObject params;
      if (payload == null) {
          params = new JSONObject();
      } else {
          try {
              params = new JSONObject(payload);
          } catch (JSONException ex) {
              Log.e(TAG, "Expected: JSON Array String.  Actual: " + payload);
              params = new JSONObject();
          }
      }
      return params;
  }

  /**
   * Example: payload ["abc"] gives abc, while null, [] or invalid JSON leave the empty-string
   * default.
   */
  public static String marshalToString(String payload) {
      String retval = "";
      JSONArray arr = marshalToJSONArray(payload);
      try {
          retval = arr.getString(0);
      } catch (JSONException ex) {
          Log.e(TAG, "Expected: JSON Array with String at element 0.  Actual: " + payload);
      }
      return retval;
  }

  /**
   * Example: [true] and [1] both give true and [0] gives false; [] or ["x"] fail both reads, log,
   * and return false.
   */
  public static boolean marshalToBoolean(String payload) {
      boolean retval = false;
      JSONArray arr = marshalToJSONArray(payload);
      try {
          retval = arr.getBoolean(0);
      } catch (JSONException ex) {
          // Fall back to an integer, treating nonzero as true
          try {
              int val = arr.getInt(0);
              if (val != 0) {
                  retval = true;
              }
          } catch (JSONException ex2) {
              Log.e(TAG, "Expected: JSON Array with boolean at element 0.  Actual: " + payload);
          }
      }
      return retval;
  }

  /**
   * A missing or non-numeric element 0 returns 0, the same value as a real 0, so callers cannot
   * tell the two apart.
   */
  public static int marshalToInt(String payload) {
      int retval = 0;
      JSONArray arr = marshalToJSONArray(payload);
      try {
          retval = arr.getInt(0);
      } catch (JSONException ex) {
          Log.e(TAG, "Expected: JSON Array with int at element 0.  Actual: " + payload);
      }
      return retval;
  }

  /**
   * Same rule as marshalToInt, with 0.0 as the fallback.
   */
  public static double marshalToDouble(String payload) {
      double retval = 0.0;
      JSONArray arr = marshalToJSONArray(payload);
      try {
          retval = arr.getDouble(0);
      } catch (JSONException ex) {
          Log.e(TAG, "Expected: JSON Array with double at element 0.  Actual: " + payload);
      }
      return retval;
  }
}
