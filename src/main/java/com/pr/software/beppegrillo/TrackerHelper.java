/*
 * Sends one Google Analytics event through EasyTracker with the given category, action, label and
 * value, and does nothing when the context is null.
 */
package com.pr.software.beppegrillo;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class TrackerHelper
{
    public static final void trackEvent(Context context, String eventCategory, String action, String label, Long value)
    {
        if (context != null)
        {
            final EasyTracker easyTracker = EasyTracker.getInstance(context);
            easyTracker.send(MapBuilder.createEvent(eventCategory, action, label, value).build());
        }
    }
}
