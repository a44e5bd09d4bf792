/*
 * Builds the ordered list of language codes for a translation picker. "org", standing for the
 * untranslated text, always comes first. Then come codes recorded earlier through addUsedLocale
 * and kept in the "ChooseTranslationAdapter" shared preferences. Next come the device's preferred
 * languages not already listed, and last the remaining codes from GoogleTranslateController. init
 * sorts each group by display name in the default locale, and getView shows each code as a
 * language name. addUsedLocale only writes preferences, so it changes the order of adapters
 * created afterwards, not of this one.
 */
package com.sybevex.android.extra.adapter

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.sybevex.android.R
import com.sybevex.android.extra.GoogleTranslateController
import java.util.Locale

class ChooseTranslationAdapter(
    private val context: Context
) : BaseAdapter()
{
    companion object {
        private const val PREVIOUS_KEY = "previous"

        /**
         * getView compares it ignoring case, so "ORG" is treated the same way.
         */
        const val ORIGINAL_LANG_CODE = "org"
    }

    private fun preferredLocales(): List<Locale>
    {
        val list: MutableList<Locale> = ArrayList()
        // LocaleList exists only from API 24, so older devices get the single configuration
        // locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            val resources: Resources = context.resources
            val configuration: Configuration =
                    resources.configuration
            val locales: LocaleList = configuration.locales
            val numLocales: Int = locales.size()
            for (i in 0 until numLocales)
            {
                // Inserting at index 0 reverses the LocaleList order, but init re-sorts the
                // result, so the order here has no visible effect.
                list.add(0, locales[i])
            }
        }
        else
        {
            val resources: Resources = context.resources
            list.add(0, resources.configuration.locale)
        }

        return list
    }

    private fun usedLocales(context: Context): ArrayList<Locale>
    {
        val languageList = ArrayList<Locale>()
        for (code in usedLocaleStrings(context)) {
            languageList.add(Locale(code))
        }
        return ArrayList(languageList)
    }

    private fun usedLocaleStrings(context: Context): MutableSet<String>
    {
        val preferences =
            context.getSharedPreferences("ChooseTranslationAdapter",
                Context.MODE_PRIVATE
            )
        // An absent key yields the empty default set. The returned set belongs to
        // SharedPreferences, which is why addUsedLocale copies it before changing it.
        return preferences.getStringSet(PREVIOUS_KEY, HashSet()) ?: LinkedHashSet()
    }

    fun addUsedLocale(context: Context, langCode: String)
    {
        val preferences =
            context.getSharedPreferences("ChooseTranslationAdapter",
                Context.MODE_PRIVATE
            )

        val editor = preferences.edit()
        // Copy the stored set; the instance returned by SharedPreferences must not be modified.
        val stringSet = HashSet(usedLocaleStrings(context))
        stringSet.add(langCode)
        editor.putStringSet(PREVIOUS_KEY, stringSet)
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background. Adding a code that is already stored leaves the set unchanged.
        editor.apply()
    }

    private val locales = ArrayList<String>()

    override fun getCount(): Int = locales.size
    override fun getItem(position: Int): String = locales[position]
    override fun getItemId(position: Int): Long = locales.hashCode().toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View
    {
        val locale = getItem(position)

        // New rows get a ViewHolder stored in the view tag, and recycled rows read it back in the
        // else branch.
        if (convertView == null)
        {
            val view = View.inflate(context, R.layout.translate_item, null)
            val holder = ViewHolder()
            holder.titleView = view.findViewById<View>(R.id.translate_item_title) as TextView

            if (locale.equals(ORIGINAL_LANG_CODE, true))
            {
                holder.titleView?.setText(R.string.original)
            }
            else
            {
                val language = Locale(locale)
                // For example, "de" shows as "German" when the default locale is English.
                holder.titleView?.text = language.getDisplayLanguage(Locale.getDefault())
            }

            view.tag = holder

            return view
        }
        else
        {
            val holder = convertView.tag as ViewHolder

            if (locale.equals(ORIGINAL_LANG_CODE, true))
            {
                holder.titleView?.setText(R.string.original)
            }
            else
            {
                val language = Locale(locale)
                holder.titleView?.text = language.getDisplayLanguage(Locale.getDefault())
            }

            return convertView
        }
    }

    class ViewHolder
    {
        var titleView: TextView?  = null
    }

    init
    {
        // Only the language part of each stored locale is kept, and it is later used to filter the
        // other two groups.
        val locale = usedLocales(context)
            .sortedBy { it.getDisplayName(Locale.getDefault()) }
            .map { it.language }
        this.locales.addAll(locale)

        val preferredLocales = preferredLocales().sortedBy {
            it.getDisplayName(Locale.getDefault())
        }.map { it.language }.distinct().filter { ! locale.contains(it)  }

        this.locales.addAll(preferredLocales)

        val otherLocales = GoogleTranslateController.suppportedLanguageCodes().sortedBy {
            Locale(it).getDisplayName(Locale.getDefault())
        }.filter { ! locale.contains(it) && ! preferredLocales.contains(it) }

        this.locales.addAll(otherLocales)

        // Added last at index 0, so "org" is always position 0 and every other code shifts down by
        // one.
        this.locales.add(0, ORIGINAL_LANG_CODE)
    }
}
