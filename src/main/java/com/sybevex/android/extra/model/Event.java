/*
 * Builds analytics records for the Parse "Event" class. create() fills a new object with the user,
 * the event type, a fixed app version number, the Android release string prefixed with "Android "
 * and the current date, but does not save it.
 */
package com.sybevex.android.extra.model;

import android.os.Build;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Date;

@ParseClassName("Event")
public class Event extends ParseObject {
  public static final String APP_OPEN = "app_open";
  private static final String USER = "user";
  private static final String EVENT_TYPE = "eventType";
  private static final String APP_VERSION = "appVersion";
  private static final String OS_VERSION = "osVersion";
  private static final String DATE = "date";

  public static Event create(String eventType, ParseUser user) {
    Event event = new Event();
    event.put(USER, user);
    event.put(EVENT_TYPE, eventType);
    event.put(APP_VERSION, 186);
    event.put(OS_VERSION, "Android " + Build.VERSION.RELEASE);
    event.put(DATE, new Date());
    return event;
  }

  @Override
  public boolean equals(final Object obj) {
    return obj != null && obj instanceof Event && ((Event) obj).hasSameId(this);
  }
}
