/*
 * Keeps a home-screen widget and an ongoing notification showing the device's network status. The
 * status gives the connection kind, the Wi-Fi name or local IPv4 address, and the external address
 * returned by a lookup service. Subclasses name the layout, the text view and the widget provider
 * to update. Each connectivity or Wi-Fi broadcast and each start request queues updateWidget on a
 * single-thread executor. updateWidget builds the text with getNetworkStatus and pushes it to
 * every widget of the provider and to the notification; onDestroy unregisters the receiver and
 * stops the executor.
 */
package com.telbetia.ipaddress;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.text.format.Formatter;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public abstract class BaseWidgetService extends Service {

    /**
     * Names the notification channel that buildNotification both creates and posts to.
     */
    public static final String channelId = "channel_" + IpAddressWidgetProvider.class.getSimpleName();
    /**
     * Set in onCreate and used by updateWidget and buildNotification.
     */
    private NotificationManager notificationManager = null;
    private ConnectivityReceiver rcvr = null;
    // Runs the status lookups one at a time, in order, off the main thread.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * These hooks choose the layout, the view that shows the status and takes the tap, and the
     * provider whose widgets receive the views.
     */
    protected abstract int getTextViewId();

    protected abstract ComponentName getProviderComponent();

    protected abstract int getLayoutId();

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so this service can be started but not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //register broadcast receiver to know when network state changes
        rcvr = new ConnectivityReceiver();
        // Both actions lead to the same refresh through ConnectivityReceiver.
        IntentFilter intf = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        intf.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Entering the foreground is queued on the executor because buildNotification fetches
            // the status over the network. The executor runs one task at a time, so this runs
            // before any update queued later.
            executor.execute(() -> startForeground(1, buildNotification()));
        }
        registerReceiver(rcvr, intf);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Each start request queues one refresh, and the executor runs refreshes in arrival order.
        executor.execute(this::updateWidget);
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(rcvr);
        // shutdownNow discards queued updates and interrupts a running one.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Walks every interface and its addresses in the order the platform lists them. It returns the
     * first non-loopback address whose text has no colon, which leaves out IPv6 forms. Returns an
     * empty string when none qualifies or the interface list cannot be read.
     */
    private static String getLocalIpAddress() {
        try {
            for (Iterator<NetworkInterface> ifaces = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator(); ifaces.hasNext(); ) {
                NetworkInterface iface = ifaces.next();
                for (Enumeration<InetAddress> iaddresses = iface.getInetAddresses(); iaddresses.hasMoreElements(); ) {
                    InetAddress iaddress = iaddresses.nextElement();
                    if (!iaddress.isLoopbackAddress()) {  //select only IPv4
                        String address = iaddress.getHostAddress();
                        if (address != null && !address.contains(":")) {
                            return address;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            //just return empty string below
        }
        return "";
    }

    protected class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onReceive runs on the main thread, so the update, with its blocking network request,
            // is handed to the executor.
            executor.execute(BaseWidgetService.this::updateWidget);
        }
    }

    /**
     * The first line is the roaming or mobile label; the second is the local IPv4 from
     * getLocalIpAddress.
     */
    private static String getMobileText(Context context, NetworkInfo ni) {
        return (ni.isRoaming() ? context.getString(R.string.connection_roaming) : context.getString(R.string.connection_mobile))
                + "\n" + getLocalIpAddress();
    }

    /**
     * While Wi-Fi is on, returns the SSID and the Wi-Fi IPv4 address formatted from its int form.
     * The platform puts the SSID in double quotes when it reads as text, and the quotes are
     * stripped here. With Wi-Fi off or no Wi-Fi service, the two lines WiFi and Disabled are
     * returned.
     */
    private static String getWifiText(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String ssid = wifiInfo.getSSID();
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            return ssid + "\n" + Formatter.formatIpAddress(wifiInfo.getIpAddress());
        }
        return "WiFi\n" + "Disabled";
    }

    private static String getOtherConnectionText(Context context) {
        return context.getString(R.string.connection_other) + "\n" + getLocalIpAddress();
    }

    /**
     * Builds multi-line status text. With no active network it is the offline string alone, and no
     * lookup is made. Otherwise it is the text for the connection type, plus the external address
     * on its own line when the lookup yields one. The call makes a blocking HTTP request.
     */
    public static String getNetworkStatus(Context context) {
        //allow changes in thread policy to allow a network call on the calling thread
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        //build the text for the button
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no active network.
        NetworkInfo activeNetwork = connMgr != null ? connMgr.getActiveNetworkInfo() : null;
        boolean isConnected = activeNetwork != null;
        String buttonText = "";
        if (!isConnected) {
            return context.getString(R.string.connection_offline);
        } else {
            int connectionType = activeNetwork.getType();
            // Every type other than mobile and Wi-Fi gets the generic label plus the local IPv4.
            switch (connectionType) {
                case ConnectivityManager.TYPE_MOBILE:
                    buttonText = BaseWidgetService.getMobileText(context, activeNetwork);
                    break;

                case ConnectivityManager.TYPE_WIFI:
                    buttonText = BaseWidgetService.getWifiText(context);
                    break;

                default:
                    buttonText = BaseWidgetService.getOtherConnectionText(context);
            }
        }

        //now append the external IP address reported by api.ipify.org
        String externalIp = null;
        // Any failure from here on leaves externalIp null, so the text has no external line. This
        // includes a JSONException when the body is empty after an IOException.
        try {
            StringBuilder entireBuffer = new StringBuilder();
            HttpURLConnection conn = null;
            try {
                InputStream is = null;
                BufferedReader br = null;

                // When the system property ipaddress.lookup is set, it replaces the default lookup
                // URL.
                URL url = new URL(System.getProperty("ipaddress.lookup", "https://api.ipify.org/?format=json"));
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // The connect and each read may wait at most 4000 ms.
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);
                conn.connect();
                is = conn.getInputStream();

                String buffer;
                br = new BufferedReader(new InputStreamReader(is));
                while ((buffer = br.readLine()) != null) {
                    entireBuffer.append(buffer);
                }

                br.close();
                is.close();
                conn.disconnect();

            } catch (IOException e) {
                e.printStackTrace();
                if (conn != null) conn.disconnect();
            }
            // Expects a JSON object with a string field ip; a missing field throws and is
            // swallowed below.
            externalIp = new JSONObject(entireBuffer.toString()).getString("ip");
        } catch (Exception e) {
            //no external IP available
        }
        // An empty ip string is not appended.
        if (externalIp != null && externalIp.length() > 0) {
            buttonText += "\n" + externalIp;
        }
        return buttonText;
    }

    /**
     * FLAG_IMMUTABLE is added on API levels above R, where the platform requires every
     * PendingIntent to declare its mutability.
     */
    public static int getPendingIntentFlags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE explicitly to this service's provider. Request code 0 with
     * FLAG_UPDATE_CURRENT makes every call share and refresh one PendingIntent, used by both the
     * widget tap and the notification tap.
     */
    private PendingIntent createUpdatePendingIntent() {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(getProviderComponent());
        return PendingIntent.getBroadcast(this, 0, intent, getPendingIntentFlags());
    }

    private void updateWidget() {

        // Replaces the views of every widget of this provider. Tapping the text fires an update
        // broadcast to the provider.
        RemoteViews views = new RemoteViews(getPackageName(), getLayoutId());
        // getNetworkStatus runs here and again inside buildNotification, so the widget and
        // notification texts come from separate lookups.
        views.setTextViewText(getTextViewId(), BaseWidgetService.getNetworkStatus(this));
        views.setOnClickPendingIntent(getTextViewId(), createUpdatePendingIntent());

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // Passing the provider component rather than widget ids updates every placed instance.
        appWidgetManager.updateAppWidget(getProviderComponent(), views);

        //update the status bar notification
        notificationManager.notify(1, buildNotification());
    }

    /**
     * Uses id 1, the same id passed to startForeground, so each refresh replaces that one ongoing
     * notification. The channel is created on every call, and a channel of the same id that
     * already exists is kept. The notification alerts only once, cannot be swiped away, stays
     * hidden on the lock screen, shows no time and carries the status as its title.
     */
    private Notification buildNotification() {
        String buttonText = BaseWidgetService.getNetworkStatus(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN);
            channel.setShowBadge(false);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setShowWhen(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
        }

        builder.setContentTitle(buttonText);
        // Content text is left empty, so the title alone carries the status lines.
        builder.setContentText(null);
        builder.setUsesChronometer(false);
        //creates an Intent that will load a PendingIntent, which will call update method
        builder.setContentIntent(createUpdatePendingIntent());

        return builder.build();
    }

}
