package app.main

import com.mad.app.MainActivity
import java.util.concurrent.CopyOnWriteArrayList

internal class EventDispatcher(
    var isEnabled: Boolean
) {
    var enabledChangedCallback: (() -> Unit)? = null

    // 0 when created for the activity, 1 when created for the other source
    var kind: Int = 0
    var target: Any? = null
    val cancellables = CopyOnWriteArrayList<Any>()

    /**
     * Activity-backed dispatchers start enabled; those built from the other source start disabled.
     */
    constructor(activity: MainActivity) : this(true) {
        kind = 0
        target = activity
    }

    constructor(source: Any) : this(false) {
        kind = 1
        target = source
    }

    fun dispatch() {
    }
}
