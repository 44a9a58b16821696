/*
 * Retrofit declarations of the organisation search: each method posts its body to a path relative
 * to the base URL of the Retrofit instance, and the nullable result type lets callers get a null
 * body.
 */
package organisation.search

import com.zenmedex.model.OrganisationBodyData
import com.zenmedex.model.OrganisationBodyForDeepLinkingData
import com.zenmedex.model.OrganisationDataResponse
import com.zenmedex.model.OrganisationDataResponseForDeepLinking
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Organisation directory search on the region's REST base URL.
 */
interface OrganisationSearchApi {
    @POST("getOrganisations")
    fun getOrganisations(@Body body: OrganisationBodyData): Call<OrganisationDataResponse?>

    @POST("getOrganisationsForDeepLinking")
    fun getOrganisationsForDeepLinking(@Body body: OrganisationBodyForDeepLinkingData): Call<OrganisationDataResponseForDeepLinking?>
}
