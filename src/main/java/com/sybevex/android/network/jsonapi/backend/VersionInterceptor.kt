/*
 * OkHttp interceptor that adds two headers to every outgoing request and then passes the rebuilt
 * request down the chain. One header carries the app version, built from the package's long
 * version code. The other carries the current Parse installation id.
 */
package com.sybevex.android.network.jsonapi.backend

import android.app.Activity
import androidx.core.content.pm.PackageInfoCompat
import com.parse.ParseInstallation
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class VersionInterceptor(private val context: Activity) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any existing value with the same name instead of adding a second one.
        val request = chain.request().newBuilder()
                .header("X-Sybevex-App-Version", getAppVersion())
                .header("X-Sybevex-Installation-Id", getInstallationId())
                .build()
        return chain.proceed(request)
    }

    private fun getAppVersion(): String {
        val packageName = context.packageName
        val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
        // For example, a long version code of 42 gives "android/42".
        return "android/" + PackageInfoCompat.getLongVersionCode(packageInfo)
    }

    private fun getInstallationId(): String {
        val parseInstallation = ParseInstallation.getCurrentInstallation()
        return parseInstallation.installationId
    }

}
