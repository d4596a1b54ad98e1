package ralbenor.com.au.ralbenor.braze

import android.content.Context
import android.view.View
import android.view.ViewGroup
import ralbenor.com.au.ralbenor.util.dpToPx

/**
 * Throws ClassCastException unless the container's layout params are MarginLayoutParams.
 * Reassigning them requests a new layout so the margins apply.
 */
fun applyCardMargins(context: Context, containerView: View) {
    // Get the existing LayoutParams from the container
    val params = containerView.layoutParams as ViewGroup.MarginLayoutParams

    // Update the margins of the LayoutParams
    val sideMargin = dpToPx(20, context)
    params.setMargins(sideMargin, dpToPx(8, context), sideMargin, sideMargin)

    // Apply the updated LayoutParams back to the container
    containerView.layoutParams = params
}
