// Stand-in for React Native's native runtime (Hermes, the bridge and the JS side), which can't load on the
// JVM. It does for this app what the runtime does at start and no more: one React context, each linked
// package's native modules and view managers, and a JS side that only logs the events sent to it.
// No JS bundle runs. Robolectric applies it through the shadows in ReactNativeShadows.kt.
package com.zennonor.standin

import android.app.Activity
import android.content.Context
import android.util.Log
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.uimanager.ViewManager
import java.lang.reflect.Proxy
import org.robolectric.util.ReflectionHelpers

object ReactHostStandIn {
    private const val TAG = "ReactHostStandIn"

    /** A call that the native side made on a JS module: for RCTEventEmitter, receiveEvent(view id, name, map). */
    data class JsCall(val module: String, val method: String, val args: List<Any?>)

    var context: StandInReactContext? = null
        private set
    val modules = linkedMapOf<String, NativeModule>()
    val viewManagers = linkedMapOf<String, ViewManager<*, *>>()
    val jsCalls = mutableListOf<JsCall>()

    /** Creates the React context and the packages' native modules and view managers, as the runtime does at start. */
    fun start(activity: Activity): StandInReactContext {
        reset()
        val application = activity.application as ReactApplication
        val reactContext = StandInReactContext(activity.applicationContext)
        val packages: List<ReactPackage> = ReflectionHelpers.callInstanceMethod(application.reactNativeHost, "getPackages")
        for (reactPackage in packages) {
            val created = if (reactPackage is BaseReactPackage) {
                reactPackage.reactModuleInfoProvider.getReactModuleInfos().keys
                    .mapNotNull { reactPackage.getModule(it, reactContext) }
            } else {
                reactPackage.createNativeModules(reactContext)
            }
            created.forEach { modules[it.name] = it }
            reactPackage.createViewManagers(reactContext).forEach { viewManagers[it.name] = it }
        }
        Log.i(TAG, "React context created: modules ${modules.keys}, view managers ${viewManagers.keys}; no JS bundle runs")
        context = reactContext
        return reactContext
    }

    /** The JS side of an event or call: kept and logged. */
    fun received(call: JsCall) {
        jsCalls += call
        Log.i(TAG, "JS <- ${call.module}.${call.method}${call.args}")
    }

    /** Events that reached RCTEventEmitter.receiveEvent under this name, as (view id, map) pairs. */
    fun events(name: String): List<Pair<Int, Any?>> =
        jsCalls.filter { it.method == "receiveEvent" && it.args[1] == name }.map { (it.args[0] as Int) to it.args[2] }

    private fun reset() {
        context = null
        modules.clear()
        viewManagers.clear()
        jsCalls.clear()
    }
}

/** The one React context: its JS modules are proxies that hand each call to the JS-side stand-in. */
class StandInReactContext(base: Context) : BridgeReactContext(base) {
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        jsInterface.cast(Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
            if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(this, *(args ?: arrayOf()))
            ReactHostStandIn.received(ReactHostStandIn.JsCall(jsInterface.simpleName, method.name, args?.toList() ?: emptyList()))
            null
        })

    override fun hasActiveReactInstance(): Boolean = true
}
