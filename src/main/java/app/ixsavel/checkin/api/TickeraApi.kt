/*
 * Declares the server endpoints, each relative to the base URL set in ApiClient. Every call is a
 * suspend function that takes the raw Authorization header value. Each returns a Response wrapper,
 * so callers must check the status and null body themselves.
 */
package app.ixsavel.checkin.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths have no leading slash, so Retrofit resolves them beneath any path in the base URL. The
 * ticket list defaults to page 1 with 5000 per page, and Retrofit URL-encodes the code path
 * segments.
 */
interface TickeraApi {

    // Auth + assegnazione evento
    @GET("wp-json/tickera-boost/v1/auth")
    suspend fun checkAuth(
        @Header("Authorization") token: String
    ): Response<AuthResponse>

    // Lista Eventi
    @GET("wp-json/tickera-boost/v1/events")
    suspend fun getEvents(
        @Header("Authorization") token: String
    ): Response<List<EventResponse>>

    // Download Biglietti per Evento con paginazione e la struttura TicketsPageResponse
    @GET("wp-json/tickera-boost/v1/event/{id}/tickets")
    suspend fun getEventTickets(
        @Header("Authorization") token: String,
        @Path("id") eventId: Int,
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 5000
    ): Response<TicketsPageResponse>

    // Singolo biglietto
    @GET("wp-json/tickera-boost/v1/event/{id}/ticket/{code}")
    suspend fun getSingleTicket(
        @Header("Authorization") token: String,
        @Path("id") eventId: Int,
        @Path("code") code: String
    ): Response<TicketResponse>

    // Sincronizzazione offline
    @POST("wp-json/tickera-boost/v1/event/{id}/sync")
    suspend fun syncOfflineTickets(
        @Header("Authorization") token: String,
        @Path("id") eventId: Int,
        @Body request: SyncRequest
    ): Response<SyncResponse>

    // reset
    @POST("wp-json/tickera-boost/v1/event/{id}/ticket/{code}/reset")
    suspend fun resetTicket(
        @Header("Authorization") token: String,
        @Path("id") eventId: Int,
        @Path("code") code: String
    ): Response<ResetTicketResponse>
}
