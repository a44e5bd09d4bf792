/*
 * Adds an Accept-Language header to each outgoing OkHttp request. The header is built from the
 * device's preferred locale list, read again each time a request is sent, so locale changes apply
 * to later requests.
 */
package com.sybevex.android.network

import androidx.core.os.LocaleListCompat
import java.util.ArrayList
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Response

/*
Interceptor to add "Accept-Language" header to requests
 */
class LanguageInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val acceptedLanguagesHeader = getAcceptedLanguageHeaderValue()
        val updatedRequest = chain.request().newBuilder().header("Accept-Language", acceptedLanguagesHeader).build()
        return chain.proceed(updatedRequest)
    }

    private fun getAcceptedLanguageHeaderValue(): String {
        // Joins the language tags with commas in preference order, e.g. English (US) then German
        // gives "en-US,de-DE".
        return getPreferredLocaleList()
            .map { it.toLanguageTag() }
            .reduce { acc, s -> "$acc,$s" }
    }

    private fun getPreferredLocaleList(): List<Locale> {
        // Copies the compat locale list into a plain Kotlin list so that map and reduce can be
        // applied to it.
        val acceptedLanguages = ArrayList<Locale>()
        val preferredLocaleList = LocaleListCompat.getDefault()
        for (index in 0 until preferredLocaleList.size()) {
            val locale = preferredLocaleList[index]
            acceptedLanguages.add(locale!!)
        }
        return acceptedLanguages
    }

}
