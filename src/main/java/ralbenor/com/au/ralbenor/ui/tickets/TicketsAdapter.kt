/*
 * Shows a list of ticket orders in a RecyclerView, each row being either an order with its tickets
 * or a content card, with one footer row holding an add-tickets button at the end. getItemViewType
 * picks a row type from the item's contentCard or from the footer position. onCreateViewHolder
 * builds the matching holder, and onBindViewHolder fills it from the same position, so the three
 * must stay in step. Order rows send each button tap to TicketsAdapterActionsListener through a
 * wrapper that brackets the call with ClickTracer.begin and end. The adapter keeps no state beyond
 * its constructor arguments and only reads events.
 */
package ralbenor.com.au.ralbenor.ui.tickets

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.braze.ContentCardItem
import ralbenor.com.au.ralbenor.braze.ViewHolderContentCardCaptionedImageItem
import ralbenor.com.au.ralbenor.braze.ViewHolderContentCardClassicItem
import ralbenor.com.au.ralbenor.braze.ViewHolderContentCardImageOnlyItem
import ralbenor.com.au.ralbenor.databinding.ItemContentCardCaptionedImageBinding
import ralbenor.com.au.ralbenor.databinding.ItemContentCardClassicBinding
import ralbenor.com.au.ralbenor.databinding.ItemContentCardImageOnlyBinding
import ralbenor.com.au.ralbenor.databinding.ItemListEventBinding
import ralbenor.com.au.ralbenor.models.ui.UserTickets
import ralbenor.com.au.ralbenor.ui.widgets.SecondaryButtonWprogress
import ralbenor.com.au.ralbenor.ui.widgets.TicketEventDetailsView
import ralbenor.com.au.ralbenor.ui.widgets.TicketView
import ralbenor.com.au.ralbenor.util.DateTimeUtils
import ralbenor.com.au.ralbenor.util.loadImage
import tracing.ClickTracer

/**
 * events supplies every row except the last. cardClickHandler may be null and is passed unchanged
 * to each content-card holder. isGoogleWalletAvailable is forwarded to every TicketView an order
 * row creates.
 */
class TicketsAdapter(
    val events: List<UserOrderedTicket>,
    private val isGoogleWalletAvailable: Boolean,
    private val callback: TicketsAdapterActionsListener,
    private val cardClickHandler: ((ContentCardItem) -> Unit)?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // One extra row at the end for the footer button
    override fun getItemCount(): Int = events.size + 1

    /**
     * The footer position is tested first, so events[position] is never read at index events.size.
     * For example, with 3 events, position 3 is the footer, while positions 0 to 2 follow their
     * contentCard: a CardClassic gives 2 and no card gives 5. A card matching none of the three
     * checks also falls to VIEW_TYPE_EVENT, so the null branch and the else branch give the same
     * result.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            position == events.size -> VIEW_TYPE_FOOTER
            events[position].contentCard is ContentCardItem.CardClassic -> VIEW_TYPE_CARD_CLASSIC_ITEM
            events[position].contentCard is ContentCardItem.CardCaptionedImage -> VIEW_TYPE_CARD_CAPTIONED_IMAGE_ITEM
            events[position].contentCard is ContentCardItem.CardImageOnly -> VIEW_TYPE_CARD_IMAGE_ONLY_ITEM
            events[position].contentCard == null -> VIEW_TYPE_EVENT
            else -> VIEW_TYPE_EVENT
        }
    }

    /**
     * Only positions below events.size are bound. The footer needs no binding because its text and
     * click listener are set when it is created. Each cast below holds only because
     * getItemViewType chose the holder type from the same contentCard at this position. If events
     * changes without the adapter being notified, the holder and the card can disagree and a cast
     * fails with ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position < events.size) {
            if (holder is CategoryListViewHolder) {
                holder.bind(events[position], callback)
            }

            if (holder is ViewHolderContentCardClassicItem) {
                holder.bind(
                    card = events[position].contentCard as ContentCardItem.CardClassic,
                    true,
                    cardClickHandler,
                    )
            }

            if (holder is ViewHolderContentCardImageOnlyItem) {
                holder.bind(
                    card = events[position].contentCard as ContentCardItem.CardImageOnly,
                    true,
                    cardClickHandler,
                )
            }

            if (holder is ViewHolderContentCardCaptionedImageItem) {
                holder.bind(
                    card = events[position].contentCard as ContentCardItem.CardCaptionedImage,
                    true,
                    cardClickHandler,
                )
            }
        }
    }

    /**
     * The footer is built in code. The three card types and the event row are inflated from view
     * bindings with attachToRoot false, because RecyclerView attaches the view itself. The else
     * branch serves VIEW_TYPE_EVENT and any type not listed.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_FOOTER -> {

                val view: SecondaryButtonWprogress = SecondaryButtonWprogress(parent.context)
                val secondaryBtn = view.button
                secondaryBtn.setText(
                    view.getContext().getText(R.string.event_detail_add_tickets)
                )
                // The click listener goes on the inner button, which takes the taps.
                secondaryBtn.setOnClickListener { onFooterButtonClick(it) }

                // The button gets full width and wrap-content height, with the default margin
                // above and below it.
                val layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                layoutParams.topMargin = view.getResources()
                    .getDimensionPixelOffset(R.dimen.margin_default)
                layoutParams.bottomMargin = view.getResources()
                    .getDimensionPixelOffset(R.dimen.margin_default)
                view.setLayoutParams(
                    layoutParams
                )
                FooterCategoryListViewHolder(view)
            }
            VIEW_TYPE_CARD_CLASSIC_ITEM -> {
                val view = ItemContentCardClassicBinding.inflate(
                    LayoutInflater.from(
                        parent.context
                    ),
                    parent,
                    false
                )
                ViewHolderContentCardClassicItem(view)
            }
            VIEW_TYPE_CARD_CAPTIONED_IMAGE_ITEM -> {
                val view = ItemContentCardCaptionedImageBinding.inflate(
                    LayoutInflater.from(
                        parent.context
                    ),
                    parent,
                    false
                )
                ViewHolderContentCardCaptionedImageItem(view)
            }
            VIEW_TYPE_CARD_IMAGE_ONLY_ITEM -> {
                val view = ItemContentCardImageOnlyBinding.inflate(
                    LayoutInflater.from(
                        parent.context
                    ),
                    parent,
                    false
                )
                ViewHolderContentCardImageOnlyItem(view)
            }
            else -> {
                val eventView =
                    ItemListEventBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                CategoryListViewHolder(eventView)
            }
        }
    }

    private fun onFooterButtonClick(view: View) {
        // The try/finally makes ClickTracer.end() run after begin(view) even when the callback throws. The
        // same wrapping is used for every click handler below.
        ClickTracer.begin(view)
        try {
            // This is the same listener method that the order rows' onAddTicketsClick calls, so
            // both paths reach one callback.
            callback.onAddTickets()
        } finally {
            ClickTracer.end()
        }
    }

    /**
     * Holder for an order row. As an inner class it reads the adapter's isGoogleWalletAvailable,
     * while its click helpers take the listener as a parameter.
     */
    inner class CategoryListViewHolder(private val binding: ItemListEventBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(event: UserOrderedTicket, callback: TicketsAdapterActionsListener) {

            // Inside let, it is the order. Inside the apply block below, this is the first
            // ticket's productDetails, so the bare title resolves to productDetails.title.
            event.let {
                // first() throws NoSuchElementException when an order has no tickets. When the
                // first ticket's productDetails is null, the row is cleared of the last order bound.
                event.tickets.first().productDetails?.apply {
                    binding.eventDate.text =
                        DateTimeUtils.formatDate(it.tickets.first().date)
                    binding.ticketName.text =
                        it.tickets.first().name
                    binding.carouselItemTitle.text =
                        title
                    binding.carouselItemSubtitle.text =
                        this.subtitle
                    binding.carouselItemDescription.text =
                        this.description
                    binding.carouselItemImage.loadImage(
                        this.imageUrl,
                    )
                    // Holders are recycled, so the views added by an earlier bind must be removed
                    // here. Without this, the tickets of earlier orders would stay in the
                    // container next to the new ones.
                    binding.ticketsContainer.removeAllViews()

                    // The badge and the label follow the first ticket only. The label shows only
                    // when showLabel equals true and is hidden otherwise.
                    if (it.tickets.first().showBadge) binding.ticketBadge.visibility =
                        View.VISIBLE else binding.ticketBadge.visibility = View.GONE
                    if (it.tickets.first().showLabel == true) binding.ticketLabel.visibility =
                        View.VISIBLE else binding.ticketLabel.visibility = View.GONE

                    // Adds one TicketView per ticket, in list order. In each listener lambda, it
                    // is the lambda's own View argument, not the order, and the trace wrapper
                    // passes that view to ClickTracer.begin. The recall, return and cancel actions
                    // all go to onTicketTransferClickTrace, so the listener receives the same call
                    // for all three.
                    it.tickets.forEach { details ->
                        TicketView(itemView.context).apply {
                            setView(
                                ticket = details,
                                ticketViewOnClickListener = {
                                    onTicketInfoClickTrace(callback, details, it)
                                },
                                ticketDeliveryStatusOnClickListener = {
                                    onTicketDetailsClickTrace(callback, details, it)
                                },
                                ticketShareOnClickListener = {
                                    onTicketShareClickTrace(callback, details, it)
                                },
                                ticketRecallOnClickListener = {
                                    onTicketTransferClickTrace(callback, details, it)
                                },
                                ticketReturnOnClickListener = {
                                    onTicketTransferClickTrace(callback, details, it)
                                },
                                ticketRefundOnClickListener = {
                                    onTicketRefundClickTrace(callback, details, it)
                                },
                                ticketCancelOnClickListener = {
                                    onTicketTransferClickTrace(callback, details, it)
                                },
                                ticketOrderHistoryOnClickListener = {
                                    onTicketReportClickTrace(callback, details, it)
                                },
                                ticketAddToWalletOnClickListener = {
                                    onTicketAddToWalletClickTrace(callback, details, it)
                                },
                                isGoogleWalletAvailable = isGoogleWalletAvailable
                            )
                            binding.ticketsContainer.addView(this)
                        }
                    }

                    // Captured here because inside the TicketEventDetailsView apply block, this is
                    // the new view, not the product details.
                    val productDetails = this
                    val firstTicket = it.tickets.first()
                    // Added after all the TicketViews, so it is the last child of
                    // ticketsContainer. The cancellation notice shows only for a cancelled order
                    // whose notice is not hidden. Add-tickets shows when there are cancelled
                    // product ids or tickets to add, and both isAddTicketsEnabled and
                    // isAddTicketsAllowed are true. For example, empty ids, hasTicketsToAdd true,
                    // enabled true and allowed false leave it hidden.
                    TicketEventDetailsView(itemView.context).apply {
                        setView(
                            orderCancelled = event.isCancelled && !event.isCancellationNoticeHidden,
                            isAddTicketsVisible = (event.orderCancelledEventProductIds.isNotEmpty() || event.hasTicketsToAdd) && event.isAddTicketsEnabled && event.isAddTicketsAllowed,
                            onEventUrlClick = {
                                onEventUrlClickTrace(callback, productDetails, it)
                            },
                            onOrderCancelled = {
                                onOrderCancelledClickTrace(
                                    callback,
                                    firstTicket, event, it
                                )
                            }
                        )
                        binding.ticketsContainer.addView(this)
                    }
                } ?: binding.run {
                    // Resets each view that the branch above sets, including removing the old
                    // TicketViews, so nothing from a recycled row stays visible.
                    ticketsContainer.removeAllViews()
                    listOf(eventDate, ticketName, carouselItemTitle, carouselItemSubtitle, carouselItemDescription)
                        .forEach { view -> view.text = null }
                    carouselItemImage.loadImage(null)
                    ticketBadge.visibility = View.GONE
                    ticketLabel.visibility = View.GONE
                }
            }
        }

        /**
         * Takes both the first ticket and the whole order, so onOrderCancelled can pass the
         * order's cancelled product ids along with the ticket.
         */
        private fun onOrderCancelledClickTrace(
            listener: TicketsAdapterActionsListener,
            details: UserTickets.TicketDetails,
            ticket: UserOrderedTicket,
            view: View
        ) {
            ClickTracer.begin(view)
            try {
                onOrderCancelled(listener, details, ticket, view)
            } finally {
                ClickTracer.end()
            }
        }

        private fun onTicketShareClickTrace(
            listener: TicketsAdapterActionsListener,
            details: UserTickets.TicketDetails,
            view: View
        ) {
            ClickTracer.begin(view)
            try {
                onTicketShareClick(listener, details, view)
            } finally {
                ClickTracer.end()
            }
        }

        private fun onTicketAddToWalletClickTrace(
            listener: TicketsAdapterActionsListener,
            details: UserTickets.TicketDetails,
            view: View
        ) {
            ClickTracer.begin(view)
            try {
                onTicketAddToWalletClick(listener, details, view)
            } finally {
                ClickTracer.end()
            }
        }

        private fun onTicketDetailsClickTrace(
            listener: TicketsAdapterActionsListener,
            details: UserTickets.TicketDetails,
            view: View
        ) {
            ClickTracer.begin(view)
            try {
                onTicketDetailsClick(listener, details, view)
            } finally {
                ClickTracer.end()
            }
        }

        private fun onTicketReportClickTrace(
            listener: TicketsAdapterActionsListener,
            details: UserTickets.TicketDetails,
            view: View
        ) {
            ClickTracer.begin(view)
            try {
                onTicketReportClick(listener, details, view)
            } finally {
                ClickTracer.end()
            }
        }

        private fun onTicketRefundClickTrace(
            listener: TicketsAdapterActionsListener,
            details: UserTickets.TicketDetails,
            view: View
        ) {
            ClickTracer.begin(view)
            try {
                onTicketRefundClick(listener, details, view)
            } finally {
                ClickTracer.end()
            }
        }

        /**
         * Traced path to listener.onAddTickets, the same callback the footer button reaches.
         */
        private fun onAddTicketsClickTrace(listener: TicketsAdapterActionsListener, view: View) {
            ClickTracer.begin(view)
            try {
                onAddTicketsClick(listener, view)
            } finally {
                ClickTracer.end()
            }
        }

        private fun onTicketTransferClickTrace(
            listener: TicketsAdapterActionsListener,
            details: UserTickets.TicketDetails,
            view: View
        ) {
            ClickTracer.begin(view)
            try {
                onTicketTransferClick(listener, details, view)
            } finally {
                ClickTracer.end()
            }
        }

        private fun onTicketInfoClickTrace(
            listener: TicketsAdapterActionsListener,
            details: UserTickets.TicketDetails,
            view: View
        ) {
            ClickTracer.begin(view)
            try {
                onTicketInfoClick(listener, details, view)
            } finally {
                ClickTracer.end()
            }
        }

        /**
         * Traced path to listener.onFooterAction.
         */
        private fun onFooterActionClickTrace(listener: TicketsAdapterActionsListener, view: View) {
            ClickTracer.begin(view)
            try {
                onFooterActionClick(listener, view)
            } finally {
                ClickTracer.end()
            }
        }

        /**
         * Each handler from here down forwards to one listener method, with the ticket or product
         * details its lambda captured in bind.
         */
        private fun onTicketInfoClick(
            listener: TicketsAdapterActionsListener,
            details: UserTickets.TicketDetails,
            view: View
        ) {
            listener.onTicketInfo(details)
        }

        private fun onFooterActionClick(listener: TicketsAdapterActionsListener, view: View) {
            listener.onFooterAction()
        }

        private fun onTicketShareClick(
            listener: TicketsAdapterActionsListener,
            details: UserTickets.TicketDetails,
            view: View
        ) {
            listener.onTicketShare(details)
        }
        private fun onTicketAddToWalletClick(
            listener: TicketsAdapterActionsListener,
            details: UserTickets.TicketDetails,
            view: View
        ) {
            listener.onTicketAddToWallet(details)
        }

        private fun onTicketDetailsClick(
            listener: TicketsAdapterActionsListener,
            details: UserTickets.TicketDetails,
            view: View
        ) = listener.onTicketDetails(details)

        private fun onTicketReportClick(
            listener: TicketsAdapterActionsListener,
            details: UserTickets.TicketDetails,
            view: View
        ) = listener.onTicketReport(details)

        private fun onTicketRefundClick(
            listener: TicketsAdapterActionsListener,
            details: UserTickets.TicketDetails,
            view: View
        ) = listener.onTicketRefund(details)

        private fun onAddTicketsClick(
            listener: TicketsAdapterActionsListener,
            view: View
        ) {
            listener.onAddTickets()
        }

        /**
         * Reached from the recall, return and cancel buttons alike.
         */
        private fun onTicketTransferClick(
            listener: TicketsAdapterActionsListener,
            details: UserTickets.TicketDetails,
            view: View
        ) = listener.onTicketTransfer(details)

        private fun onEventUrlClickTrace(
            listener: TicketsAdapterActionsListener,
            details: UserTickets.ProductDetails,
            view: View,
        ) {
            ClickTracer.begin(view)
            try {
                onEventUrlClick(listener, details, view)
            } finally {
                ClickTracer.end()
            }
        }

        /**
         * Passes orderCancelledEventProductIds as a String. This is the same value that bind tests
         * with isNotEmpty to decide whether add-tickets shows.
         */
        private fun onOrderCancelled(
            listener: TicketsAdapterActionsListener,
            details: UserTickets.TicketDetails,
            ticket: UserOrderedTicket,
            view: View
        ) {
            listener.onOrderCancelled(details, ticket.orderCancelledEventProductIds)
        }

        /**
         * Gives the listener only the eventUrl from the product details, not the details object.
         */
        private fun onEventUrlClick(
            listener: TicketsAdapterActionsListener,
            details: UserTickets.ProductDetails,
            view: View,
        ) = listener.onEventUrl(details.eventUrl)
    }

    /**
     * Has no bind method, because onBindViewHolder skips the footer position and the button's text
     * and listener are set in onCreateViewHolder.
     */
    inner class FooterCategoryListViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * These values must stay distinct. getItemViewType returns them, and onCreateViewHolder maps
     * each back to a holder, treating any value it does not match as an event row.
     */
    companion object {
        private const val VIEW_TYPE_FOOTER = 1
        private const val VIEW_TYPE_CARD_CLASSIC_ITEM = 2
        private const val VIEW_TYPE_CARD_CAPTIONED_IMAGE_ITEM = 3
        private const val VIEW_TYPE_CARD_IMAGE_ONLY_ITEM = 4
        private const val VIEW_TYPE_EVENT = 5
    }

    /**
     * Row and footer actions end in these methods, called inside a ClickTracer begin and end pair.
     * Ticket-level actions receive the TicketDetails of the tapped ticket, and onAddTickets is
     * also called from the footer button.
     */
    interface TicketsAdapterActionsListener {
        fun onTicketInfo(ticket: UserTickets.TicketDetails)
        fun onFooterAction()
        fun onTicketShare(ticket: UserTickets.TicketDetails)
        fun onTicketAddToWallet(ticket: UserTickets.TicketDetails)
        fun onTicketDetails(ticket: UserTickets.TicketDetails)
        fun onTicketReport(ticket: UserTickets.TicketDetails)
        fun onTicketRefund(ticket: UserTickets.TicketDetails)
        fun onAddTickets()
        fun onTicketTransfer(ticket: UserTickets.TicketDetails)
        fun onEventUrl(eventUrl: String)
        fun onOrderCancelled(ticket: UserTickets.TicketDetails, orderCancelledEventProductIds: String)
    }
}
