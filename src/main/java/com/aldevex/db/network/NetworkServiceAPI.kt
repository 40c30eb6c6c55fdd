/*
 * Declares the Retrofit endpoints; each returns an unexecuted Call. The two POST methods take a
 * full URL through @Url, which replaces the base URL. The review check uses a fixed path with a
 * query parameter.
 */
package com.aldevex.db.network

import com.aldevex.commute.models.DriveTimePolygonRequest
import com.aldevex.commute.models.DriveTimePolygonResponse
import com.aldevex.commute.models.DriveTimeRouteRequest
import com.aldevex.commute.models.DriveTimeRouteResponse
import com.aldevex.db.network.coroutines.AskForReviewResponse
import com.aldevex.viewmodel.UserLikesAppSentiment
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface NetworkServiceAPI {
    @POST
    open fun postDriveTimeRoute(@Url url: String?, @Body request: DriveTimeRouteRequest?): Call<DriveTimeRouteResponse>

    /**
     * The leading slash makes the path resolve from the host root, dropping any path in the base
     * URL.
     */
    @GET("/info/askforreview")
    open fun askForReview(@Query("user_likes_app") sentiment: UserLikesAppSentiment): Call<AskForReviewResponse>

    @POST
    open fun postDriveTimePolygon(@Url url: String?, @Body request: DriveTimePolygonRequest?): Call<DriveTimePolygonResponse>
}
