package ralbenor.com.au.ralbenor.ui.widgets

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.checkbox.MaterialCheckBox

/**
 * The app's check box. A required box left unchecked is marked through setError, which shows the
 * error icon ("" marks it without a message; null clears it).
 */
class RalbenorCheckBox @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : MaterialCheckBox(context, attrs)
