/*
 * Stand-in for expo-modules-core's AppContext and the host's module registry (see
 * modules/Module.kt). ModuleRegistry does the host's part: it reads expo-module.config.json,
 * creates each listed module, runs OnCreate, calls functions by name with JS arguments, reads
 * constants, creates views and sets their props, forwards the user leaving the activity, runs
 * OnDestroy, and hands declared events to the listener that the app gives.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.views.ExpoView
import java.io.File
import org.json.JSONObject

class AppContext internal constructor(val reactContext: Context?, internal val host: ModuleRegistry) {
    /** The activity in front, set by the host. */
    var currentActivity: Activity? = null
}

class ModuleRegistry(
    context: Context,
    config: File,
    private val onEvent: (module: String, event: String, body: Any?) -> Unit,
) {
    val appContext = AppContext(context, this)
    private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()

    init {
        val names = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
        for (i in 0 until names.length()) {
            val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
            module.appContext = appContext
            val definition = module.definition()
            modules[definition.name] = module to definition
        }
        modules.values.forEach { it.second.onCreate?.invoke() }
    }

    private fun definition(module: String) = modules[module]?.second ?: throw IllegalArgumentException("no module $module")

    fun constant(module: String, name: String): Any? = definition(module).constants.getValue(name)()

    fun call(module: String, function: String, vararg args: Any?): Any? {
        val body = definition(module).functions[function] ?: throw IllegalArgumentException("no function $module.$function")
        return body(args.toList())
    }

    fun createView(module: String, context: Context): View =
        definition(module).view!!.viewClass.java.getConstructor(Context::class.java, AppContext::class.java)
            .newInstance(context, appContext)

    fun setProp(module: String, view: View, name: String, value: Any?) = definition(module).view!!.props.getValue(name)(view, value)

    fun destroyView(module: String, view: View) = destroy(definition(module).view!!, view)

    private fun <T : View> destroy(builder: expo.modules.kotlin.views.ViewDefinitionBuilder<T>, view: View) =
        builder.onViewDestroys?.invoke(builder.viewClass.java.cast(view))

    fun onUserLeavesActivity() = modules.values.forEach { it.second.onUserLeavesActivity?.invoke() }

    fun destroy() = modules.values.forEach { it.second.onDestroy?.invoke() }

    internal fun emit(module: Module, event: String, body: Any?) {
        val definition = modules.values.first { it.first === module }.second
        if (event in definition.events) onEvent(definition.name, event, body)
    }

    internal fun emit(view: ExpoView, event: String, body: Any?) {
        val definition = modules.values.first { it.second.view?.viewClass?.isInstance(view) == true }.second
        if (event in definition.view!!.events) onEvent(definition.name, event, body)
    }
}
