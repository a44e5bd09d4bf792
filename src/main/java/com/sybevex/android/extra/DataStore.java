/*
 * Process-wide cache kept in public static mutable fields that any code can read, replace or
 * modify, with no synchronization. The lists start empty, notificationsNextURL starts null and
 * unreadNotifications starts at 0.
 */
package com.sybevex.android.extra;

import com.sybevex.android.extra.model.Hashtag;
import com.sybevex.android.network.jsonapi.models.notifications.Notification;
import com.sybevex.android.network.jsonapi.models.presence.Department;
import com.sybevex.android.network.jsonapi.models.presence.Week;
import com.sybevex.android.network.jsonapi.models.schedule.ScheduleChild;

import java.util.ArrayList;
import java.util.List;

public class DataStore {
    public static List<Hashtag> hashtags = new ArrayList<>();

    public static List<ScheduleChild> scheduleChildren = new ArrayList<>();
    public static List<Department> departments = new ArrayList<>();
    public static List<Week.WeekChildDateInfo> weekChildDates = new ArrayList<>();

    public static List<Notification> notifications = new ArrayList<>();
    /**
     * Starts null, so code that reads it has to handle the null case.
     */
    public static String notificationsNextURL = null;
    public static int unreadNotifications = 0;
}
