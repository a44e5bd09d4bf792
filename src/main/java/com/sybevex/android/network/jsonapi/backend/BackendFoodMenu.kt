package com.sybevex.android.network.jsonapi.backend

import android.app.Activity

import com.sybevex.android.SybevexActivity
import com.sybevex.android.extra.model.SybevexUser
import com.sybevex.android.network.jsonapi.models.foodMenu.FoodMenu

import moe.banana.jsonapi2.Document
import moe.banana.jsonapi2.ObjectDocument

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Food menu requests go through a Backend created with true as its second argument, unlike the
 * comment and invite classes.
 */
class BackendFoodMenu( val activity: SybevexActivity ) {

    // What interface for the backend are we using?
    private var backend: Backend

    //--------------------------------------------------
    // Initialize
    //--------------------------------------------------
    init {
        // Supply the activity calling this
        backend = Backend(activity, true)
    }

    //--------------------------------------------------
    // Get the food menu
    //--------------------------------------------------
    // Pass the specific food menu URL to get a specific week
    fun getFoodMenu(
        weekURL : String,
        callback: FoodMenuCallback) {

        // User must be logged in
        if (SybevexUser.loggedInUser == null) return

        // Split the URL up
        val httpUrl = weekURL.toHttpUrlOrNull()?.newBuilder() ?: return

        // Send the request
        backend.getRequest(
            httpUrl.build().toString(),
            object : RequestCallback() {
                // Reached only when a user is logged in and weekURL parses. Otherwise getFoodMenu
                // returns without ever invoking the callback.
                override fun onSuccess(body: String) {

                    // Any parse error, including a body that is not JSON:API, ends in onFailure
                    // instead of leaving the callback.
                    try
                    {
                        // Parse as JSONAPI
                        val document : ObjectDocument<FoodMenu>? = backend.moshi.adapter(Document::class.java).fromJson(body)!!.asObjectDocument()

                        // The document contains menu data
                        val menu = document?.get()
                        // A document without a primary resource counts as a failure, so onSuccess
                        // always receives a non-null menu.
                        if ( menu != null )
                            callback.onSuccess(menu)
                        else
                            callback.onFailure()

                    } catch ( ex: Exception ) {
                        callback.onFailure()
                    }
                }

                override fun onClientError(status: Int?, body: String) {

                    callback.onFailure()
                }

                override fun onFailure(context: Activity, e: Exception) {
                    callback.onFailure()
                }
            })
    }

    //--------------------------------------------------
    // Get the food menu for the current week
    //--------------------------------------------------
    fun getFoodMenu(callback: FoodMenuCallback) {
        // The current week uses the default menu URL. Other weeks pass their own URL to the
        // overload above.
        getFoodMenu("https://backend.example/api/menu/v1/menu", callback)
    }
}
