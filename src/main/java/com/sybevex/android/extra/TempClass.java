/*
 * Holds a single static Hashtag slot, null until assigned, shared process-wide.
 */
package com.sybevex.android.extra;

import com.sybevex.android.extra.model.Hashtag;

public class TempClass {

    public static Hashtag selectedHashtagFromList = null;
}
