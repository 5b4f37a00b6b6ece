/*
 * Answers each widget update broadcast by starting the service that a subclass names, in
 * foreground mode from API 26 on.
 */
package com.telbetia.ipaddress;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Widget provider that hands every update, with or without widget ids, to the service that
 * buildUpdateIntent names.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {

    /**
     * Called once per update broadcast and built from the context alone, so the broadcast's widget
     * ids are never handed to the service.
     */
    protected abstract Intent buildUpdateIntent(Context context);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first keeps AppWidgetProvider's own dispatch to onUpdate and its other
        // callbacks.
        super.onReceive(context, intent);
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            // From API 26 the service goes to the foreground itself, from onCreate, once its first
            // status is built.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(buildUpdateIntent(context));
            } else {
                context.startService(buildUpdateIntent(context));
            }
        }
    }
}
