package ralbenor.com.au.ralbenor.ui.widgets

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import ralbenor.com.au.ralbenor.R

/**
 * The foot of an order: the link to its event, the notice of a cancelled order, and the button
 * that adds tickets in place of the cancelled ones.
 */
class TicketEventDetailsView(context: Context) : LinearLayout(context) {

    private val cancelledNotice = RalbenorTextView(context).apply { setText(R.string.ticket_order_cancelled) }
    private val eventButton = RalbenorButton(context).apply { setText(R.string.ticket_view_event) }
    private val addTicketsButton = RalbenorButton(context).apply { setText(R.string.event_detail_add_tickets) }

    init {
        orientation = VERTICAL
        addView(cancelledNotice)
        addView(eventButton)
        addView(addTicketsButton)
    }

    fun setView(
        orderCancelled: Boolean,
        isAddTicketsVisible: Boolean,
        onEventUrlClick: (View) -> Unit,
        onOrderCancelled: (View) -> Unit
    ) {
        cancelledNotice.visibility = if (orderCancelled) View.VISIBLE else View.GONE
        addTicketsButton.visibility = if (isAddTicketsVisible) View.VISIBLE else View.GONE
        eventButton.setOnClickListener(onEventUrlClick)
        addTicketsButton.setOnClickListener(onOrderCancelled)
    }
}
