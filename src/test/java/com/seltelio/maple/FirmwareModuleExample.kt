/*
 * Drives the firmware native module from JVM tests as its JavaScript caller would. The module is
 * looked up in the React context of the MainApplication that Robolectric starts, listeners are
 * hooked to its four upload events, and a @ReactMethod is invoked by reflection with a ReadableMap
 * of options and a Settled promise. call then idles the main looper repeatedly, because under
 * Robolectric work posted there runs only when the looper is idled. toMap turns JSON options into
 * the map those methods read. The run test takes method and options from system properties and
 * prints each event and the outcome. SeltelioFirmwareModuleTest reuses the companion helpers.
 */
package com.seltelio.maple

import android.os.Looper
import com.cyvovia.SeltelioFirmwareModuleModule
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the app's JavaScript side, with Robolectric as Android, which starts MainApplication:
 * mvn -q test -Dtest=FirmwareModuleExample -Dmethod=fetch -Doptions='{"url":"https://localhost:8443/api/status","method":"GET"}'
 */
@RunWith(RobolectricTestRunner::class)
class FirmwareModuleExample {

  /** The promise that React Native hands to a @ReactMethod. */
  class Settled : Promise {
    /**
     * These are volatile because resolve or reject may run on a worker thread while call polls on
     * the test thread. done is written last, so a reader that sees it true also sees value or
     * error.
     */
    @Volatile var done = false
    @Volatile var value: Any? = null
    @Volatile var error: Throwable? = null

    override fun resolve(value: Any?) {
      this.value = value
      done = true
    }

    override fun reject(throwable: Throwable) {
      error = throwable
      done = true
    }

    /**
     * The code is dropped and only the throwable is kept, so callers see just its message.
     */
    override fun reject(code: String, throwable: Throwable) = reject(throwable)
  }

  companion object {
    /**
     * Gives UPLOADING_FIRMWARE_STARTED, UPLOADING_FIRMWARE_PROGRESS, UPLOADING_FIRMWARE_COMPLETED
     * and UPLOADING_FIRMWARE_FAILED.
     */
    val EVENTS = listOf("STARTED", "PROGRESS", "COMPLETED", "FAILED").map { "UPLOADING_FIRMWARE_$it" }

    /**
     * The stub host builds its context as soon as the manager is first requested, so this is not
     * null here.
     */
    fun reactContext(): ReactApplicationContext =
      (RuntimeEnvironment.getApplication() as MainApplication).reactNativeHost.reactInstanceManager.currentReactContext

    fun module() = reactContext().getNativeModule("SeltelioFirmwareModule") as SeltelioFirmwareModuleModule

    /** Registers for the module's events as React Native's NativeEventEmitter does. */
    fun listen(module: SeltelioFirmwareModuleModule, onEvent: (String, ReadableMap) -> Unit) {
      for (name in EVENTS) {
        module.addListener(name)
        // Both steps are needed: the module is told a listener exists, and the context listener is
        // what receives each map the module emits under that name.
        reactContext().addListener(name) { data -> onEvent(name, data as ReadableMap) }
      }
    }

    /** Calls the @ReactMethod named, then idles the main looper until its promise settles or time runs out. */
    fun call(module: SeltelioFirmwareModuleModule, method: String, options: ReadableMap, seconds: Long = 30): Settled {
      val target = module.javaClass.getMethod(method, ReadableMap::class.java, Promise::class.java)
      // This keeps public methods with the same signature that JavaScript could not reach from
      // being called.
      check(target.isAnnotationPresent(ReactMethod::class.java)) { "$method is not a @ReactMethod" }
      val promise = Settled()
      target.invoke(module, options, promise)
      val deadline = System.currentTimeMillis() + seconds * 1000
      // The 5 ms sleep lets background threads make progress between idles. On timeout the promise
      // comes back with done still false, which run reports as no answer.
      while (!promise.done && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
      }
      return promise
    }

    /**
     * Nested objects recurse, and Boolean and Int keep their type. Anything else, such as a long,
     * a double, a JSONArray or JSONObject.NULL, is stored as its string.
     */
    fun toMap(json: JSONObject): WritableMap = Arguments.createMap().apply {
      for (key in json.keys()) {
        when (val value = json.get(key)) {
          is JSONObject -> putMap(key, toMap(value))
          is Boolean -> putBoolean(key, value)
          is Int -> putInt(key, value)
          else -> putString(key, value.toString())
        }
      }
    }
  }

  @Test
  fun run() {
    val module = module()
    listen(module) { name, data -> println("$name $data") }
    val options = toMap(JSONObject(System.getProperty("options", "{}")))
    // Defaults to fetch with empty options. The 600 seconds leave room for a real upload.
    val promise = call(module, System.getProperty("method", "fetch"), options, 600)
    println(
      when {
        // error is checked first because reject also sets done.
        promise.error != null -> "rejected: ${promise.error}"
        promise.done -> "resolved: ${promise.value}"
        else -> "no answer within 600 seconds"
      }
    )
  }
}
