/*
 * Adds vertical spacing between RecyclerView items.
 */
package ralbenor.com.au.ralbenor.ui.home

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SimpleVerticalSpaceItemDecoration(private val verticalSpaceHeight: Int): RecyclerView.ItemDecoration() {
  override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
    super.getItemOffsets(outRect, view, parent, state)

    // Position 0 gets no offset; every other item gets the space above and below, so items 1 and 2
    // end up twice the space apart.
    if (parent.getChildAdapterPosition(view) != 0) {
      outRect.top = verticalSpaceHeight
      outRect.bottom = verticalSpaceHeight
    }
  }
}
