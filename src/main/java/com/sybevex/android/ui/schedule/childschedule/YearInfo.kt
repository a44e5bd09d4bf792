/*
 * Groups a year's weeks with a separate flat list of its dates.
 */
package com.sybevex.android.ui.schedule.childschedule

class YearInfo(var weeks:ArrayList<WeekInfo>, var dates: ArrayList<DateInfo>)
