/*
 * Activity that reads a widget id from its launching intent and returns RESULT_OK with it at once.
 * On Android 6 and later it asks for fine location permission, then shows the widget layout. On
 * each resume it fills the reload button with the network status from a background thread and
 * makes a tap ask the launcher to pin a new widget. It finishes after a pin request, or once
 * permission is granted while a widget id is present.
 */
package com.telbetia.ipaddress;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class Settings extends Activity {

    /**
     * Stays INVALID_APPWIDGET_ID when the intent carries no extras. The permission handlers finish
     * the activity only when it holds a real id.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Pinning exists only from Android 8; on older versions a tap does nothing. The success
     * callback is a broadcast PendingIntent built from the intent IntentResolver returns for this
     * activity's class. The activity closes right after the request, without waiting for the
     * user's answer.
     */
    private void requestPinWidget() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

            if (appWidgetManager.isRequestPinAppWidgetSupported()) {
                appWidgetManager.requestPinAppWidget(new ComponentName(getApplicationContext(), IpAddressWidgetProvider.class),
                        null,
                        PendingIntent.getBroadcast(getApplicationContext(),
                                0,
                                IntentResolver.resolveExplicitIntent(getApplicationContext(), new Intent(getApplicationContext(), Settings.class)),
                                BaseWidgetService.getPendingIntentFlags()));

                finish();
            } else {
                Toast.makeText(getApplicationContext(), "Not supported", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns true when fine location is already granted. Otherwise it starts a request with code
     * 250, whose outcome arrives in onRequestPermissionsResult, and returns false.
     */
    private boolean checkLocationPermission() {
        List<String> permissions = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this,
                    permissions.toArray(new String[0]),
                    250);
            return false;
        }
        return true;
    }

    /**
     * Counts the placed instances of this app's widget; any exception from the widget manager
     * yields 0.
     */
    static int countWidgets(Context context) {
        try {
            AppWidgetManager m = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = m.getAppWidgetIds(new ComponentName(context, IpAddressWidgetProvider.class));
            return appWidgetIds.length;
        } catch (Exception e) {
        }
        return 0;
    }

    private void onReloadClick(View v) {
        requestPinWidget();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Setting RESULT_OK before anything else means the host receives the widget id however the
        // activity ends.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);

        // Runtime permission requests exist only from Android 6.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (checkLocationPermission())
                Log.d(getPackageName(), "permission granted");

        // Reuses the widget's own layout, which provides the R.id.reload button that onResume
        // looks up.
        setContentView(R.layout.widget);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request 250, the activity finishes only when fine location was granted and a widget
        // id was supplied; a denial keeps it open.
        if (requestCode == 250) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                            this.finish();
                        }
                    }
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkLocationPermission()) {
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    this.finish();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Button reloadButton = findViewById(R.id.reload);
        // Refreshed on every resume. getNetworkStatus, with its blocking HTTP request, runs on a
        // background thread; the text is set on the main thread.
        new Thread(() -> {
            String status = BaseWidgetService.getNetworkStatus(this);
            runOnUiThread(() -> reloadButton.setText(status));
        }).start();
        // The listener is set again on every resume, and each tap makes one pin request.
        reloadButton.setOnClickListener(v -> onReloadClick(v));
    }
}
