/*
 * Generic result callback: a list of T on success, and both methods may throw.
 */
package com.sybevex.android.network.jsonapi.backend

import java.util.ArrayList

interface CallbackArray<T> {
    @Throws(Exception::class)
    fun onSuccess(objects: ArrayList<T>)
    @Throws(Exception::class)
    fun onFailure()
}
