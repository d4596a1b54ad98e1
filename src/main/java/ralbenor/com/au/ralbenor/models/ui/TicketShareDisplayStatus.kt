package ralbenor.com.au.ralbenor.models.ui

/**
 * Where a ticket stands in sharing, as the manage and share screens offer it. The owner shares a
 * ticket (requested) until the holder takes it (accepted); the holder sees it the other way round.
 */
enum class TicketShareDisplayStatus {
    TICKET_NOT_SHAREABLE,
    TICKET_SHAREABLE,
    TICKET_SHARE_OWNER_REQUESTED,
    TICKET_SHARE_OWNER_ACCEPTED,
    TICKET_SHARE_HOLDER_REQUESTED,
    TICKET_SHARE_HOLDER_ACCEPTED
}
