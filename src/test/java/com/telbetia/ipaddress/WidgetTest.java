/*
 * Robolectric tests for the widget side: IpAddressWidgetProvider starting UpdateService, the text
 * the service writes to widgets and to notification 1, its answers to network broadcasts, and
 * BaseWidgetService.getNetworkStatus for each kind of connection. runStartedService takes the
 * start intent that the provider recorded and builds the service from it, keeping each controller
 * in services so that destroyServices can stop it and wait for its executor. The active network is
 * faked through the connectivity shadow, reset to a connected, non-roaming mobile network before
 * each test. The last status line comes from the class's LookupServer.
 */
package com.telbetia.ipaddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telbetia.ipaddress.host.LookupServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private static HttpServer lookup;
    private Application app;
    /**
     * Shadow of the app's AppWidgetManager; it creates widgets and holds the views that were
     * applied to them.
     */
    private ShadowAppWidgetManager widgets;
    /**
     * Filled by runStartedService and emptied of running work in destroyServices.
     */
    private final List<ServiceController<IpAddressWidgetProvider.UpdateService>> services = new ArrayList<>();

    @BeforeClass
    public static void startLookup() throws Exception {
        lookup = LookupServer.start();
    }

    @AfterClass
    public static void stopLookup() {
        lookup.stop(0);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Every test starts on a connected, non-roaming mobile network, so the status begins with
        // "Mobile".
        setNetwork(ConnectivityManager.TYPE_MOBILE, false);
    }

    /** Destroys the services and waits for their lookups, so that none posts into the next test. */
    @After
    public void destroyServices() throws Exception {
        // Reads the private field executor of BaseWidgetService by reflection.
        Field executor = BaseWidgetService.class.getDeclaredField("executor");
        executor.setAccessible(true);
        for (ServiceController<IpAddressWidgetProvider.UpdateService> service : services) {
            service.destroy();
            ((ExecutorService) executor.get(service.get())).awaitTermination(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Builds a connected NetworkInfo of the given type and roaming flag and makes it the active
     * network.
     */
    private void setNetwork(int type, boolean roaming) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        info.setRoaming(roaming);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /** Delivers pending broadcasts and runs the service that the provider started, if any. */
    private IpAddressWidgetProvider.UpdateService runStartedService() {
        // Idling delivers pending broadcasts, so the provider's onReceive has run and recorded its
        // start request.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Confirms that the provider's start intent names UpdateService.
        assertEquals(IpAddressWidgetProvider.UpdateService.class.getName(), started.getComponent().getClassName());
        // create and then startCommand with flags 0 and start id 1, the way the system starts a
        // service.
        services.add(Robolectric.buildService(IpAddressWidgetProvider.UpdateService.class, started).create().startCommand(0, 1));
        return services.get(services.size() - 1).get();
    }

    private CharSequence widgetText(int widgetId) {
        // The view with id R.id.reload in the widget carries the status text.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.reload)).getText();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private String title() {
        Notification notification = notification();
        // null while the service has posted no notification, which lets tests wait on it.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void updateBroadcastStartsServiceThatFillsWidgetAndTapUpdatesAgain() throws Exception {
        int widgetId = widgets.createWidget(IpAddressWidgetProvider.class, R.layout.widget);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        runStartedService();

        // Computed here for comparison; it runs its own lookup.
        String status = BaseWidgetService.getNetworkStatus(app);
        assertTrue(status.endsWith("\n127.0.0.1"));
        Await.until(() -> widgetText(widgetId).length() > 0);
        assertEquals(status, widgetText(widgetId).toString());

        // The tap sends the bare update broadcast to this app's provider, which starts the service again.
        widgets.getViewFor(widgetId).findViewById(R.id.reload).performClick();
        // The tap's broadcast is the last one sent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(new ComponentName(app, IpAddressWidgetProvider.class), sent.get(sent.size() - 1).getComponent());
        // runStartedService asserts that a new start of UpdateService was recorded.
        runStartedService();
    }

    @Test
    public void serviceStartReturnsWhileLookupIsPending() throws Exception {
        String working = System.getProperty("ipaddress.lookup");
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            System.setProperty("ipaddress.lookup", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            runServiceFromBareBroadcast();
            // No notification yet: the service goes to the foreground only once its first status
            // is built, which the silent socket holds back.
            assertNull(notification());
        } finally {
            System.setProperty("ipaddress.lookup", working);
        }
    }

    @Test
    public void serviceRunsInForegroundWithStatusNotification() throws Exception {
        IpAddressWidgetProvider.UpdateService service = runServiceFromBareBroadcast();
        // The notification appears only after the background lookup finishes.
        Await.until(() -> title() != null);

        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = notification();
        assertEquals(BaseWidgetService.channelId, notification.getChannelId());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_MIN, manager.getNotificationChannel(BaseWidgetService.channelId).getImportance());
        assertEquals(BaseWidgetService.getNetworkStatus(app), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(shadowOf(notification.contentIntent).isBroadcast());
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, shadowOf(notification.contentIntent).getSavedIntent().getAction());
    }

    /**
     * An update broadcast without widget ids still starts the service.
     */
    private IpAddressWidgetProvider.UpdateService runServiceFromBareBroadcast() {
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        return runStartedService();
    }

    @Test
    public void networkBroadcastsRewriteWidgetAndNotification() throws Exception {
        int widgetId = widgets.createWidget(IpAddressWidgetProvider.class, R.layout.widget);
        runServiceFromBareBroadcast();
        Await.until(() -> widgetText(widgetId).length() > 0);

        // No active network gives the status "Offline".
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits for both, since the widget and the notification may change at different moments.
        Await.until(() -> "Offline".equals(title()) && "Offline".equals(widgetText(widgetId).toString()));
        assertEquals("Offline", widgetText(widgetId).toString());
        assertEquals("Offline", title());

        setNetwork(ConnectivityManager.TYPE_ETHERNET, false);
        // A WiFi state broadcast also triggers a rewrite, here with the network now ethernet.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        Await.until(() -> title().startsWith("Other\n") && widgetText(widgetId).toString().startsWith("Other\n"));
        assertTrue(widgetText(widgetId).toString().startsWith("Other\n"));
        assertTrue(title().startsWith("Other\n"));
    }

    @Test
    public void statusTextForEachConnection() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("Offline", BaseWidgetService.getNetworkStatus(app));

        setNetwork(ConnectivityManager.TYPE_MOBILE, false);
        // A limit of -1 keeps trailing empty strings, so the line count is exact.
        String[] mobile = BaseWidgetService.getNetworkStatus(app).split("\n", -1);
        assertEquals("Mobile", mobile[0]);
        assertEquals(3, mobile.length);
        assertEquals("127.0.0.1", mobile[2]);

        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        assertEquals("Roaming\n" + mobile[1] + "\n127.0.0.1", BaseWidgetService.getNetworkStatus(app));

        setNetwork(ConnectivityManager.TYPE_ETHERNET, false);
        assertEquals("Other\n" + mobile[1] + "\n127.0.0.1", BaseWidgetService.getNetworkStatus(app));

        // On WiFi the first line is the SSID and the second is WiFi's own address, here 10.1.2.3.
        setNetwork(ConnectivityManager.TYPE_WIFI, false);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {10, 1, 2, 3}));
        shadowOf(wifi).setConnectionInfo(info);
        // The platform quotes an SSID that decodes as UTF-8; the status text drops the quotes.
        assertEquals("\"home\"", wifi.getConnectionInfo().getSSID());
        assertEquals("home\n10.1.2.3\n127.0.0.1", BaseWidgetService.getNetworkStatus(app));

        // With WiFi off, the second line reads "Disabled".
        wifi.setWifiEnabled(false);
        assertEquals("WiFi\nDisabled\n127.0.0.1", BaseWidgetService.getNetworkStatus(app));
    }

    @Test
    public void statusTextWithoutExternalLineWhenLookupFails() throws Exception {
        String working = System.getProperty("ipaddress.lookup");
        // start sets ipaddress.lookup to this server's address; stopping it at once leaves the
        // port closed.
        HttpServer closed = LookupServer.start();
        closed.stop(0);
        try {
            String[] lines = BaseWidgetService.getNetworkStatus(app).split("\n", -1);
            assertEquals("Mobile", lines[0]);
            assertEquals(2, lines.length);
        } finally {
            System.setProperty("ipaddress.lookup", working);
        }
    }
}
