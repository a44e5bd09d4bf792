/*
 * Pairs a week number with the dates that belong to it.
 */
package com.sybevex.android.ui.schedule.childschedule

class WeekInfo(val week: Int, val dates: ArrayList<DateInfo>)
