package app.ixsavel.checkin

import app.ixsavel.checkin.api.TicketResponse
import app.ixsavel.checkin.data.Ticket

/**
 * Server fields are copied as they are, except lastScannedAt, which starts null, and syncStatus,
 * which always starts at 1.
 */
internal fun TicketResponse.toDbTicket(): Ticket = Ticket(
    id              = id,
    code            = code,
    buyerName       = buyerName,
    buyerEmail      = buyerEmail,
    buyerPhone      = buyerPhone,
    orderId         = orderId,
    lastScannedAt   = null,
    ticketTypeName  = ticketTypeName,
    isUsed          = isUsed,
    syncStatus      = Ticket.SYNC_STATUS_PENDING,
    checkinsHistory = checkinsHistory
)
