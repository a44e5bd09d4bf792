/*
 * Holds the log tag used by NotificationService's debug output.
 */
@file:JvmName("NotificationServiceKt")

package com.sybevex.android

const val TAG = "NotificationService"
