/*
 * The server's outcome, ticket code and message for one ticket reset.
 */
package app.ixsavel.checkin.api

data class ResetTicketResponse(
    val success: Boolean,
    val code: String,
    val message: String
)
