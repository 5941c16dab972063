/*
 * Stand-in for expo-modules-core's view parts (see Module.kt): ExpoView, a LinearLayout that knows
 * its AppContext; the EventDispatcher delegate, whose callback hands a view event to the host; and
 * the View DSL entries Events, Prop and OnViewDestroys.
 */
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.convert
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.typeOf

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context)

/** `val onEnd by EventDispatcher()` sends the event named after the property. */
class EventDispatcher {
    operator fun getValue(view: ExpoView, property: KProperty<*>): (Map<String, Any>) -> Unit =
        { body -> view.appContext.host.emit(view, property.name, body) }
}

@Suppress("FunctionName")
class ViewDefinitionBuilder<T : View>(val viewClass: KClass<T>) {
    val events = ArrayList<String>()
    val props = LinkedHashMap<String, (View, Any?) -> Unit>()
    var onViewDestroys: ((T) -> Unit)? = null

    fun Events(vararg names: String) { events += names }
    inline fun <reified P> Prop(name: String, noinline body: (T, P) -> Unit) {
        val type = typeOf<P>()
        props[name] = { view, value -> body(viewClass.java.cast(view), convert(value, type) as P) }
    }
    fun OnViewDestroys(body: (T) -> Unit) { onViewDestroys = body }
}
