/*
 * Declares the menu server's suspend GET reads for Retrofit. Each call takes its address from the
 * caller through @Url. The first four send only currencyISO as a query parameter; the other four
 * spread a map into query parameters. Results come back as typed models, raw maps or untyped
 * values.
 */
package unnamed

import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

/** The merchant (menu) server's reads. */
@JvmSuppressWildcards
interface MenuApi {
    @GET suspend fun getMenu(@Url url: String, @Query("currencyISO") currencyISO: String): MenuResponse
    @GET suspend fun getMenuFeed(@Url url: String, @Query("currencyISO") currencyISO: String): HashMap<String, Any?>
    @GET suspend fun getHomeComponent(@Url url: String, @Query("currencyISO") currencyISO: String): HashMap<String, Any?>
    @GET suspend fun getMerchantDetail(@Url url: String, @Query("currencyISO") currencyISO: String): Any
    @GET suspend fun getMerchants(@Url url: String, @QueryMap params: Map<String, Any?>): Any
    @GET suspend fun getHomeMerchants(@Url url: String, @QueryMap params: Map<String, Any?>): HashMap<String, Any?>
    @GET suspend fun getAttributes(@Url url: String, @QueryMap params: Map<String, Any?>): Any
    @GET suspend fun getItemsOutputData(@Url url: String, @QueryMap params: Map<String, Any?>): MenuDetail
}
