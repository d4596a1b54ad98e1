/*
 * Small view helpers: a TextWatcher base whose callbacks do nothing, showing and hiding the soft
 * keyboard through InputMethodManager, dp-to-pixel conversion, and a lazy sequence of a
 * ViewGroup's children.
 */
package ralbenor.com.au.ralbenor.util

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import kotlin.math.roundToInt

/** A TextWatcher whose callbacks do nothing unless overridden. */
interface TextWatcherAdapter : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(editable: Editable?) {}
}

/**
 * Goes by this view's window token rather than by the focused view, so any view in the window can
 * hide the keyboard.
 */
fun View.closeKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(windowToken, 0)
}

fun View.openKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

/**
 * Rounds to the nearest pixel. For example, 3 dp at density 2.75 is 8.25, which gives 8.
 */
fun dpToPx(dp: Int, context: Context): Int = (dp * context.resources.displayMetrics.density).roundToInt()

val ViewGroup.children: Sequence<View>
    get() = (0 until childCount).asSequence().map { getChildAt(it) }
