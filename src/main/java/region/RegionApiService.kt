/*
 * Retrofit declarations of the four region service calls: each posts its request object as the
 * body to a path relative to the Retrofit base URL and returns a Call that the caller executes or
 * enqueues.
 */
package region

import com.zalvenor.model.GetRegionsBodyData
import com.zalvenor.model.GetRegionsDataResponse
import com.zalvenor.model.GetRegisteredRegionRequest
import com.zalvenor.model.GetRegisteredRegionResponse
import com.zalvenor.model.RegionMetaDataResponse
import com.zalvenor.model.RegionMetadataBodyData
import com.zalvenor.model.RegionRegistrationResponseBody
import com.zalvenor.model.RegionRegistrationsBodyData
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The region service (base https://api-global.region-service.example/api/).
 */
interface RegionApiService {
    @POST("get-regions")
    fun getRegions(@Body body: GetRegionsBodyData): Call<GetRegionsDataResponse>

    @POST("register-regions")
    fun registerRegions(@Body body: RegionRegistrationsBodyData): Call<RegionRegistrationResponseBody>

    @POST("get-registered-region")
    fun getRegisteredRegion(@Body body: GetRegisteredRegionRequest): Call<GetRegisteredRegionResponse>

    /**
     * RegionsMetaDataInteractor enqueues this call and posts its outcome as an event.
     */
    @POST("get-regions-metadata")
    fun getRegionsMetaData(@Body body: RegionMetadataBodyData): Call<RegionMetaDataResponse>
}
