/*
 * Sets a User-Agent header on each outgoing OkHttp request, replacing any existing value. The
 * header is built from the app's package name, version name and long version code.
 */
package com.sybevex.android.network

import android.app.Activity
import androidx.core.content.pm.PackageInfoCompat
import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor(private val context: Activity) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val userAgentHeader = getUserAgent()
        val updatedRequest = chain.request().newBuilder().header("User-Agent", userAgentHeader).build()
        return chain.proceed(updatedRequest)
    }

    private fun getUserAgent(): String {
        val packageName = context.packageName
        val packageManager = context.packageManager
        // Package info is looked up on every request, and flags 0 asks only for the basic fields
        // read below.
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val buildString = PackageInfoCompat.getLongVersionCode(packageInfo)
        val versionName = packageInfo.versionName

        // Gives "sybevex/<versionName> (<packageName>; build:<versionCode>; Android) okhttp/4.2.1".
        // The okhttp part is a fixed literal, not read from the library.
        return "sybevex/$versionName ($packageName; build:${buildString}; Android) okhttp/4.2.1"
    }

}
