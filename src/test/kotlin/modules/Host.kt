package modules

import android.os.Bundle
import android.os.Looper
import expo.modules.kotlin.ModuleRegistry
import java.io.File
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The modules as the app loads them, with the JS events that come back as "Module.event {body}". */
class Host(context: android.content.Context = RuntimeEnvironment.getApplication()) {
    val events = ArrayList<String>()
    val registry = ModuleRegistry(context, File("expo-module.config.json")) { module, event, body ->
        val shown = if (body is Bundle) body.keySet().associateWith { body.get(it) } else body
        synchronized(events) { events += "$module.$event $shown" }
    }

    /** Runs the main looper and waits up to two seconds for an event that starts with [event]. */
    fun waitFor(event: String): Boolean {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (synchronized(events) { events.any { it.startsWith(event) } }) return true
            Thread.sleep(20)
        }
        return false
    }
}
