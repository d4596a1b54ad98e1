/*
 * A ticket row widget that inflates its layout into itself and, on each setView call, decides
 * which seat texts, buttons, labels and links are shown for one ticket. Construction inflates the
 * layout and caches every child view in a lateinit field, so setView can rely on them. setView
 * fills the seat texts, hides the action controls, stops early for returned tickets, and otherwise
 * sets the refund and wallet controls. It then picks one action branch from the ticket's state in
 * a fixed priority order. Click listeners come from the caller on every call, and the
 * restricted-ticket message sends its link taps to the order-history listener through a
 * ClickableSpan.
 */
package ralbenor.com.au.ralbenor.ui.widgets

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.models.ui.UserTickets
import util.ColorSpans

/**
 * The only constructor takes a Context alone, so instances are built in code rather than inflated
 * from XML with attributes.
 */
class TicketView constructor(
    context: Context
) : RelativeLayout(context) {

    /**
     * Every lateinit field below is bound in initViews from ticket_item_layout.
     */
    private lateinit var viewButton: RalbenorButton
    private lateinit var actionButton: RalbenorButton
    private lateinit var shareButton: RalbenorButton
    private lateinit var returnButton: RalbenorButton
    private lateinit var refundButton: RalbenorButton
    private lateinit var deliveryStatusButton: RalbenorButton
    private lateinit var addToGoogleWalletButton: ImageButton
    private lateinit var dottedImage: ImageView
    private lateinit var ticketShareStatusLabel: RalbenorTextView
    private lateinit var ticketPriceCategory: RalbenorTextView
    private lateinit var ticketPriceType: RalbenorTextView
    private lateinit var returnedTicketLayout: LinearLayoutCompat
    private lateinit var returnTicketDateTextView: RalbenorTextView
    private lateinit var section: RalbenorTextView
    private lateinit var row: RalbenorTextView
    private lateinit var seat: RalbenorTextView
    private lateinit var restrictedTicketTextView: TextView
    private lateinit var spaceView: View

    /**
     * Runs initViews during construction, so all lateinit fields are assigned before any setView
     * call.
     */
    init {
        initViews(context)
    }

    /**
     * Makes only the clickable phrase inside the restricted message a link. For example, with the
     * message "Restricted, see orders" and the phrase "see orders", the match is at index 12, so
     * both spans cover indices 12 to 22.
     */
    private fun getRestrictedMessage(ticketOrderHistoryOnClickListener: OnClickListener): SpannableString? {
        val message = context.resources.getString(R.string.restricted_ticket_message)
        val clickableMessage = context.resources.getString(R.string.clickable_restricted_ticket_message)
        val span = SpannableString(message)
        // The search ignores case, starts at index 0 and uses only the first match; -1 means the
        // phrase is absent.
        val clickPosition = span.indexOf(clickableMessage, 0, true)

        if (clickPosition != -1) {
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    ticketOrderHistoryOnClickListener.onClick(widget)
                }

                // ClickableSpan's default drawing underlines the link; this turns the underline
                // off and leaves the colour to the second span.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }

            // Both spans cover the same range with SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at
            // either edge does not join the link.
            span.setSpan(
                clickableSpan,
                clickPosition,
                clickPosition + clickableMessage.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            span.setSpan(
                ColorSpans.create(context, R.color.CNC_COLOR_BRAND_LINK),
                clickPosition,
                clickPosition + clickableMessage.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            return span
        }
        // Null tells the caller the phrase was not found, and the caller then skips setting the
        // text.
        return null
    }

    private fun initViews(context: Context) {
        // Passing this as the root attaches the layout's views as children of this RelativeLayout,
        // and the lookups below search that subtree.
        val view = inflate(context, R.layout.ticket_item_layout, this)
        viewButton = view.findViewById(R.id.ticket_view_button)
        actionButton = view.findViewById(R.id.ticket_action_button)
        shareButton = view.findViewById(R.id.ticket_share_button)
        returnButton = view.findViewById(R.id.ticket_return_button)
        refundButton = view.findViewById(R.id.ticket_refund_button)
        dottedImage = view.findViewById(R.id.dotted_image)
        deliveryStatusButton = view.findViewById(R.id.ticket_delivery_status_button)
        ticketShareStatusLabel = view.findViewById(R.id.ticket_share_status)
        addToGoogleWalletButton = view.findViewById(R.id.ticket_add_to_wallet)
        spaceView = view.findViewById(R.id.space_view)
        returnedTicketLayout = view.findViewById(R.id.returned_item_layout)
        returnTicketDateTextView = view.findViewById(R.id.return_ticket_date_text_view)
        ticketPriceCategory = view.findViewById(R.id.ticket_category)
        ticketPriceType = view.findViewById(R.id.ticket_price_type)
        section = view.findViewById(R.id.tv_section)
        row = view.findViewById(R.id.tv_row)
        seat = view.findViewById(R.id.tv_seat)
        restrictedTicketTextView = view.findViewById(R.id.ticket_restricted_text)
    }

    /**
     * Shows the wallet button, and the dotted divider with it, only when wallet support is
     * available and the ticket is in none of the five excluded states.
     */
    private fun updateGoogleWalletButton(
        ticketDetails: UserTickets.TicketDetails,
        ticketAddToWalletOnClickListener: OnClickListener,
        isGoogleWalletAvailable: Boolean,
    ) {
        // The divider is reset first because an earlier call may have shown it; it becomes visible
        // again only alongside the wallet button.
        dottedImage.visibility = View.GONE
        if (!isGoogleWalletAvailable || ticketDetails.isWalletIneligible() || ticketDetails.isTransferring() || ticketDetails.isShared() || ticketDetails.isAwaitingDelivery() || ticketDetails.isUnavailable()) {
            addToGoogleWalletButton.visibility = View.GONE
        } else {
            dottedImage.visibility = View.VISIBLE
            addToGoogleWalletButton.visibility = View.VISIBLE
            addToGoogleWalletButton.setOnClickListener(ticketAddToWalletOnClickListener)
        }
    }

    fun setView(
        ticket: UserTickets.TicketDetails,
        ticketViewOnClickListener: OnClickListener,
        ticketDeliveryStatusOnClickListener: OnClickListener,
        ticketShareOnClickListener: OnClickListener,
        ticketRecallOnClickListener: OnClickListener,
        ticketReturnOnClickListener: OnClickListener,
        ticketRefundOnClickListener: OnClickListener,
        ticketCancelOnClickListener: OnClickListener,
        ticketOrderHistoryOnClickListener: OnClickListener,
        ticketAddToWalletOnClickListener: OnClickListener,
        isGoogleWalletAvailable: Boolean,
    ) {
        // seatDetails may be null, and a null text leaves each of the five TextViews empty.
        val priceDetails = ticket.seatDetails()
        ticketPriceType.text = priceDetails?.priceType()
        section.text = priceDetails?.section()
        ticketPriceCategory.text = priceDetails?.priceCategory()
        row.text = priceDetails?.row()
        seat.text = priceDetails?.seat()

        // Initial state for ticketShareStatusLabel, viewButton, shareButton & returnButton
        ticketShareStatusLabel.text = ""
        // The refund, wallet, divider and returned-layout views are not reset here; each path
        // below sets them itself.
        ticketShareStatusLabel.visibility = View.GONE
        restrictedTicketTextView.visibility = View.GONE
        viewButton.visibility = View.GONE
        actionButton.visibility = View.GONE
        returnButton.visibility = View.GONE
        shareButton.visibility = View.GONE
        deliveryStatusButton.visibility = View.GONE
        // The spacer is visible by default and is hidden only when the ticket's actions are
        // hidden.
        spaceView.visibility = View.VISIBLE

        // A returned ticket takes precedence over every other state: after this block the method
        // returns, leaving only the returned layout and the seat texts showing.
        if (ticket.isReturned()) {
            returnedTicketLayout.visibility = View.VISIBLE
            // The return date is appended to a fixed English prefix exactly as returnDate gives
            // it.
            returnTicketDateTextView.text = "Returned on " + ticket.returnDate()
            dottedImage.visibility = View.GONE
            addToGoogleWalletButton.visibility = View.GONE
            refundButton.visibility = View.GONE
            return
        } else {
            returnedTicketLayout.visibility = View.GONE
        }

        // The refund button depends only on isRefundable, so it can show next to any of the action
        // branches below.
        if (ticket.isRefundable()) {
            refundButton.visibility = View.VISIBLE
            refundButton.setOnClickListener(ticketRefundOnClickListener)
        } else {
            refundButton.visibility = View.GONE
        }

        // A null collectable flag counts as not collectable.
        val isCollectable = ticket.isCollectable() ?: false

        // The wallet decision comes before the hidden-actions check, so the wallet button can
        // still appear when actions are hidden.
        updateGoogleWalletButton(ticket, ticketAddToWalletOnClickListener, isGoogleWalletAvailable)

        // With actions hidden, every action control stays hidden from the reset above and only the
        // spacer changes.
        if (ticket.isActionsHidden()) {
            spaceView.visibility = View.GONE
        } else {
            // The branches are checked in the order awaiting delivery, shared, transferring,
            // received and unavailable, and only the first match runs. A ticket that reports both
            // shared and received therefore gets the recall button, not the view and return
            // buttons.
            if (ticket.isAwaitingDelivery()) {
                // An awaiting-delivery ticket that is collectable shows no action control at all.
                if (!isCollectable) {
                    if (ticket.isRestricted()) {
                        restrictedTicketTextView.visibility = View.VISIBLE
                        val restrictedMessage = getRestrictedMessage(ticketOrderHistoryOnClickListener)
                        restrictedMessage?.let {
                            // LinkMovementMethod is what passes taps on the TextView to the
                            // ClickableSpan; without it the link would not respond.
                            restrictedTicketTextView.movementMethod = LinkMovementMethod.getInstance()
                            restrictedTicketTextView.text = restrictedMessage
                        }
                    } else {
                        deliveryStatusButton.visibility = View.VISIBLE
                        deliveryStatusButton.setOnClickListener(ticketDeliveryStatusOnClickListener)
                    }
                }
            } else if (ticket.isShared()) {
                // The shared and transferring branches reuse actionButton, and each sets its text
                // and listener so nothing from an earlier call carries over.
                actionButton.visibility = View.VISIBLE
                actionButton.setOnClickListener(ticketRecallOnClickListener)
                actionButton.text = context.resources.getString(R.string.button_recall_transfer)

                // The share label appears only when both shareStatus and its customerDetails are
                // present; otherwise it stays hidden and empty from the reset.
                ticket.shareStatus()?.let { data ->
                    data.customerDetails()?.let { sharedCustomerDetails ->
                        ticketShareStatusLabel.text = context.getString(
                            R.string.share_status,
                            sharedCustomerDetails.firstName(),
                            sharedCustomerDetails.lastName()
                        )
                        ticketShareStatusLabel.visibility = View.VISIBLE
                    }
                }
            } else if (ticket.isTransferring()) {
                actionButton.visibility = View.VISIBLE
                actionButton.setOnClickListener(ticketCancelOnClickListener)
                actionButton.text = context.resources.getString(R.string.button_cancel_transfer)

                // For a transfer, the label names the recipient by email rather than by first and
                // last name.
                ticket.shareStatus()?.let { data ->
                    data.customerDetails()?.let { sharedCustomerDetails ->
                        ticketShareStatusLabel.text = context.getString(
                            R.string.transfer_ticket_to_account,
                            sharedCustomerDetails.email()
                        )
                        ticketShareStatusLabel.visibility = View.VISIBLE
                    }
                }
            } else if (ticket.isReceived()) {
                // A received ticket offers view and return, and its label uses the ticket's own
                // customerDetails rather than shareStatus.
                viewButton.visibility = View.VISIBLE
                viewButton.setOnClickListener(ticketViewOnClickListener)

                returnButton.visibility = View.VISIBLE
                returnButton.setOnClickListener(ticketReturnOnClickListener)

                // Set share status label text and visibility
                ticket.customerDetails()?.let { customerDetail ->
                    ticketShareStatusLabel.text = context.getString(
                        R.string.received_ticket_from,
                        customerDetail.firstName(),
                        customerDetail.lastName()
                    )
                    ticketShareStatusLabel.visibility = View.VISIBLE
                }
            } else if (ticket.isUnavailable()) {
                // nothing to show
            } else {
                // Show view & share button
                viewButton.visibility = View.VISIBLE
                // The default branch covers every state not matched above and always shows the
                // view button.
                viewButton.setOnClickListener(ticketViewOnClickListener)

                // If the ticket is not shareable, the share button stays hidden from the reset.
                if (ticket.isShareable()) {
                    shareButton.visibility = View.VISIBLE
                    shareButton.setOnClickListener(ticketShareOnClickListener)
                }
            }
        }
    }
}
