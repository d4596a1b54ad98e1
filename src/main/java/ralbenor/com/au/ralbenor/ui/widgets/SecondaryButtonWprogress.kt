package ralbenor.com.au.ralbenor.ui.widgets

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout

/** A secondary button, built in code, whose inner [button] takes the taps. */
class SecondaryButtonWprogress(context: Context) : FrameLayout(context) {

    val button = RalbenorButton(context)

    init {
        addView(button, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
