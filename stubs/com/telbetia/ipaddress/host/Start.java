/*
 * Prints results instead of asserting them; its broadcast names IpAddressWidgetProvider
 * explicitly, and its polling gives up after 200 rounds of 50 ms.
 */
package com.telbetia.ipaddress.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telbetia.ipaddress.IpAddressWidgetProvider;
import com.telbetia.ipaddress.R;
import com.telbetia.ipaddress.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stand-in for the host that starts the app, not a test: Robolectric runs code only through its
 * JUnit runner. It opens Settings as the launcher does, places one widget so that the provider
 * starts the service, lets the service run, waits for its lookups, and prints what the Settings
 * button, the widget's reload view and notification 1 show. Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        HttpServer lookup = LookupServer.start();
        Application app = RuntimeEnvironment.getApplication();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Settings settings = Robolectric.buildActivity(Settings.class, launch).setup().get();

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(IpAddressWidgetProvider.class, R.layout.widget);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, IpAddressWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(IpAddressWidgetProvider.UpdateService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);

        // The lookups run on background threads: wait up to 10 s for the button, the widget and
        // notification 1 to show their text.
        Button button = settings.findViewById(R.id.reload);
        TextView widget = widgets.getViewFor(widgetId).findViewById(R.id.reload);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 200 && (button.length() == 0 || widget.length() == 0 || notifications.getActiveNotifications().length == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Notification notification = shadowOf(notifications).getNotification(1);
        System.out.println("Settings button:\n" + button.getText());
        System.out.println("Widget:\n" + widget.getText());
        System.out.println("Notification 1:\n" + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        lookup.stop(0);
    }
}
