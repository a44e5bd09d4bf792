/*
 * Binds one Notification to a recycled list row and passes taps on the row to the adapter
 * callback. bindObject stores the notification, which both onClick and displayTimeAgo later read,
 * so a tap does nothing until the row has been bound. Images are loaded with Glide from
 * AWSPresignedURL values, and any earlier request on the same view is cleared first. The title's
 * end constraint moves depending on whether a related image is shown. Title and body are rendered
 * from HTML, and the time view shows the notification's age in short form.
 */
package com.sybevex.android.ui.activities

import android.os.Build
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.sybevex.android.R
import com.sybevex.android.network.AWSPresignedURL
import com.sybevex.android.network.jsonapi.models.notifications.Notification

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Calendar

import org.threeten.bp.LocalDateTime
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter

class NotificationHolder(v: View, private val adapterCallback: NotificationRecyclerAdapterCallback) : RecyclerView.ViewHolder(v), View.OnClickListener {

    private var view = v

    /**
     * Null until the first bindObject call, so onClick ignores taps on a row that was never bound.
     */
    private var notification: Notification? = null

    init {
        v.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        if (this.notification != null) {
            this.adapterCallback.didSelectNotification(this.notification!!)
        }
    }

    /**
     * Runs each time the row is reused; every view is set or reset whether or not its field is
     * present, so nothing from the previous notification stays visible.
     */
    fun bindObject(notification: Notification) {
        this.notification = notification

        // Set actor image
        Glide.with(view.context).clear(view.findViewById<CircleImageView>(R.id.actorImageView))
        // Clearing the view above cancels a load still pending from the previous notification.
        // Without an actorImage, the person drawable is set directly instead.
        if (notification.actorImage != null) {
            val url = AWSPresignedURL(notification.actorImage!!)
            Glide.with(view.context)
                    .load(url).fitCenter().dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.person)
                    .into(view.findViewById<CircleImageView>(R.id.actorImageView))
        } else {
            view.findViewById<CircleImageView>(R.id.actorImageView).setImageResource(R.drawable.person)
        }

        // Set image
        val constraintLayout = view.findViewById<ConstraintLayout>(R.id.constraintLayout)
        // Cloning the live constraints means only the title's end anchor changes. The title ends
        // 12 px before the related image when one exists, otherwise 12 px before the layout's end.
        // applyTo commits the change.
        val constraints = ConstraintSet()
        constraints.clone(constraintLayout)
        // When photoImage is null, this clear is the only step, so the related image view stays
        // empty.
        Glide.with(view.context).clear(view.findViewById<ImageView>(R.id.relatedImageView))
        if (notification.photoImage != null) {
            constraints.connect(R.id.titleTextView, ConstraintSet.END, R.id.relatedImageView, ConstraintSet.START, 12)
            val url = AWSPresignedURL(notification.photoImage!!)
            Glide.with(view.context)
                    .load(url).fitCenter().dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(view.findViewById<ImageView>(R.id.relatedImageView))
        } else {
            constraints.connect(R.id.titleTextView, ConstraintSet.END, R.id.constraintLayout, ConstraintSet.END, 12)
        }
        constraints.applyTo(constraintLayout)

        // Set title and body
        if (Build.VERSION.SDK_INT >= 24) { // Below Android 7.0, use deprecated method.
            if (notification.title != null) {
                view.findViewById<TextView>(R.id.titleTextView).text = Html.fromHtml(notification.title!!, Html.FROM_HTML_MODE_COMPACT)
            } else {
                view.findViewById<TextView>(R.id.titleTextView).text = null
            }
            if (notification.body != null) {
                view.findViewById<TextView>(R.id.bodyTextView).text = Html.fromHtml(notification.body!!, Html.FROM_HTML_MODE_COMPACT)
            } else {
                view.findViewById<TextView>(R.id.bodyTextView).text = null
            }
        } else {
            if (notification.title != null) {
                view.findViewById<TextView>(R.id.titleTextView).text = Html.fromHtml(notification.title!!)
            } else {
                view.findViewById<TextView>(R.id.titleTextView).text = null
            }
            if (notification.body != null) {
                view.findViewById<TextView>(R.id.bodyTextView).text = Html.fromHtml(notification.body!!)
            } else {
                view.findViewById<TextView>(R.id.bodyTextView).text = null
            }
        }

        // Set time
        view.findViewById<TextView>(R.id.timeTextView).text = displayTimeAgo()
    }

    /**
     * Get the display time for this notification. (Ex. 30s, 5m, 7h, 2d, or yyyy-MM-dd)
     */
    private fun displayTimeAgo(): String? {
        val c = Calendar.getInstance()
        val time: String?

        // Parse the string as a UTC date time.
        if (this.notification != null && this.notification!!.created != null) {
            // Any offset in the string is parsed but not applied; the wall-clock fields are used
            // as they stand. A malformed string throws DateTimeParseException, which is not caught
            // here.
            val dateTime = LocalDateTime.parse(this.notification!!.created!!, DateTimeFormatter.ISO_DATE_TIME)

            // Minus the times in seconds.
            val postTime = dateTime.toEpochSecond(ZoneOffset.UTC)
            // Local wall-clock time combined with the device's current offset gives the real epoch
            // second, comparable with postTime. Taking abs means a future timestamp shows its
            // distance too.
            val currentTime = LocalDateTime.now().toEpochSecond(OffsetDateTime.now().offset)
            val diff = Math.abs(currentTime - postTime)

            // Integer division truncates, so 119 s shows "1m" and 4000 s shows "1h". Anything from
            // 345600 s (four days) upward falls through to the date format.
            if (diff < 60) {
                // Seconds
                time = diff.toString() + "s"
            } else if (diff >= 60 && diff < 3600) {
                // Minutes
                time = (diff / 60).toString() + "m"
            } else if (diff >= 3600 && diff < 86400) {
                // Hours
                time = (diff / 3600).toString() + "h"
            } else if (diff >= 86400 && diff < 86400 * 4) {
                // Days
                time = (diff / 86400).toString() + "d"
            } else {
                // Older notifications show the parsed creation date, for example 2-digit month and
                // day padded as yyyy-MM-dd.
                time = dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
            }
        } else {
            // With no bound notification or no created value, the time view is cleared.
            time = null
        }
        return time
    }
}
