/*
 * Stand-in for expo-modules-core's Module and ModuleDefinition DSL, which npm ships only as sources
 * for a React Native Gradle build. Only the members that the modules here call: a module's
 * definition, its AppContext and sendEvent, and the DSL entries Name, Constant, Events, OnCreate,
 * OnDestroy, OnUserLeavesActivity, Function with up to five typed arguments, and View. The host's
 * part is expo.modules.kotlin.ModuleRegistry.
 */
package expo.modules.kotlin.modules

import android.os.Bundle
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
    /** Given by the host before definition() is read. */
    lateinit var appContext: AppContext
        internal set

    abstract fun definition(): ModuleDefinitionData

    /** Hands the event to the host, which passes it on to JS when the module declared it. */
    fun sendEvent(name: String, body: Bundle? = null) {
        appContext.host.emit(this, name, body)
    }
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).data

class ModuleDefinitionData {
    var name = ""
    val constants = LinkedHashMap<String, () -> Any?>()
    val events = ArrayList<String>()
    val functions = LinkedHashMap<String, (List<Any?>) -> Any?>()
    var onCreate: (() -> Unit)? = null
    var onDestroy: (() -> Unit)? = null
    var onUserLeavesActivity: (() -> Unit)? = null
    var view: ViewDefinitionBuilder<*>? = null
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
    @PublishedApi internal val data = ModuleDefinitionData()

    fun Name(name: String) { data.name = name }
    fun Constant(name: String, body: () -> Any?) { data.constants[name] = body }
    fun Events(vararg names: String) { data.events += names }
    fun OnCreate(body: () -> Unit) { data.onCreate = body }
    fun OnDestroy(body: () -> Unit) { data.onDestroy = body }
    fun OnUserLeavesActivity(body: () -> Unit) { data.onUserLeavesActivity = body }
    fun <T : View> View(viewClass: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
        data.view = ViewDefinitionBuilder(viewClass).apply(block)
    }

    fun Function(name: String, body: () -> Any?) = function(name, 0) { body() }
    inline fun <R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
        function(name, 1) { body(it.arg(0)) }
    inline fun <R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
        function(name, 2) { body(it.arg(0), it.arg(1)) }
    inline fun <R, reified P0, reified P1, reified P2> Function(name: String, crossinline body: (P0, P1, P2) -> R) =
        function(name, 3) { body(it.arg(0), it.arg(1), it.arg(2)) }
    inline fun <R, reified P0, reified P1, reified P2, reified P3> Function(name: String, crossinline body: (P0, P1, P2, P3) -> R) =
        function(name, 4) { body(it.arg(0), it.arg(1), it.arg(2), it.arg(3)) }
    inline fun <R, reified P0, reified P1, reified P2, reified P3, reified P4> Function(name: String, crossinline body: (P0, P1, P2, P3, P4) -> R) =
        function(name, 5) { body(it.arg(0), it.arg(1), it.arg(2), it.arg(3), it.arg(4)) }

    @PublishedApi internal fun function(name: String, count: Int, body: (List<Any?>) -> Any?) {
        data.functions[name] = { args ->
            require(args.size == count) { "$name takes $count arguments, got ${args.size}" }
            body(args)
        }
    }
}

@PublishedApi internal inline fun <reified T> List<Any?>.arg(index: Int): T = convert(this[index], typeOf<T>()) as T

/** Converts a JS value to the declared Kotlin type: numbers to Double, others as they are. */
@PublishedApi internal fun convert(value: Any?, type: KType): Any? = when {
    value == null -> if (type.isMarkedNullable) null else throw IllegalArgumentException("null given for $type")
    type.classifier == Double::class -> (value as Number).toDouble()
    else -> (type.classifier as KClass<*>).javaObjectType.cast(value)
}
