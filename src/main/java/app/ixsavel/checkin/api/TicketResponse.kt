/*
 * Gson fills one ticket from JSON using the snake_case keys in each SerializedName; nullable
 * fields take missing or null keys.
 */
package app.ixsavel.checkin.api

import com.google.gson.annotations.SerializedName

/**
 * Ticket has no columns for checkinFrom or checkinUntil, so those values exist only on this
 * response.
 */
data class TicketResponse(
    @SerializedName("id") val id: Int,
    @SerializedName("code") val code: String,
    @SerializedName("buyer_name") val buyerName: String,
    @SerializedName("buyer_email") val buyerEmail: String?,
    @SerializedName("buyer_phone") val buyerPhone: String?,
    @SerializedName("order_id") val orderId: String?,
    @SerializedName("ticket_type_name") val ticketTypeName: String,
    @SerializedName("is_used") val isUsed: Boolean,
    @SerializedName("checkins_history") val checkinsHistory: String?,
    @SerializedName("checkin_from") val checkinFrom: String?,
    @SerializedName("checkin_until") val checkinUntil: String?
)
