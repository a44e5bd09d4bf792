/*
 * Distinct int codes for row types, visible from Java as static fields of GroupListDataItemKt.
 */
@file:JvmName("GroupListDataItemKt")

package com.sybevex.android.extra.adapter

const val TYPE_MENU_OPTION_PRESENCE = 0
const val TYPE_MENU_OPTION_SCHEDULE = 1
const val TYPE_MENU_OPTION_CALENDAR = 2
const val TYPE_MENU_OPTION_FOOD_MENU = 3
const val TYPE_MENU_OPTION_GROUP = 4
const val TYPE_MENU_HEADER = 5
const val TYPE_MENU_OPTION_SKA = 6
