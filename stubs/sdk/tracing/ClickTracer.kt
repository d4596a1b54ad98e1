// Stand-in for a click-tracing agent's callbacks (start hook, click begin/end): it only records them.
package tracing

import android.app.Application
import android.view.View

object ClickTracer {
    var application: Application? = null
        private set
    var currentView: View? = null
        private set
    var completedClicks = 0
        private set

    fun start(app: Application) {
        application = app
    }

    fun begin(view: View) {
        currentView = view
    }

    fun end() {
        currentView = null
        completedClicks++
    }
}
