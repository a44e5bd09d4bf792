/*
 * Row models for the food menu list; each subclass passes its fixed Type, so a row's kind can be
 * read from type alone.
 */
package com.sybevex.android.ui.foodmenu

sealed class Data(val type: Type) {

	class ItemWeekSelector(
			val week: Int?, //number of the week, can be null
			val nextURL: String?,
			val prevURL: String?
		): Data(Type.WEEK_SELECTOR)

	class ItemSchoolSelector(val schools: ArrayList<String>, val selected: String?): Data(Type.SCHOOL_SELECTOR)

	class ItemDayMenu(val date: String, val content: String): Data(Type.DAY_MENU)

	enum class Type {
		WEEK_SELECTOR,
		SCHOOL_SELECTOR,
		DAY_MENU
	}

}
