/*
 * Overrides one AppWidgetManager method for Robolectric; all other calls keep
 * ShadowAppWidgetManager's behavior.
 */
package com.telbetia.ipaddress.host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stand-in for a piece of the host, the launcher's widget manager: Robolectric's shadow leaves
 * updateAppWidget(ComponentName, RemoteViews) without effect, so this hands it on to the ids form
 * for every widget of that provider. Named in robolectric.properties.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
