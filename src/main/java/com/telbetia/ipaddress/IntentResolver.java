/*
 * Turns an implicit intent into an explicit one aimed at a broadcast receiver that the package
 * manager reports for it, or returns the original intent.
 */
package com.telbetia.ipaddress;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentResolver {
    // Targets the first matching broadcast receiver, or returns the intent unchanged
    public static Intent resolveExplicitIntent(Context context, Intent implicitIntent) {
        try {
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resolveInfoList = pm.queryBroadcastReceivers(implicitIntent, 0);

            ResolveInfo resolveInfo = null;
            // Only the first match is used; with several receivers, the choice follows the order
            // the package manager returns.
            if (resolveInfoList.size() > 0)
                resolveInfo = resolveInfoList.get(0);

            if (resolveInfo != null) {
                Intent explicitIntent = new Intent(implicitIntent);
                ComponentName component = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
                explicitIntent.setComponent(component);
                return explicitIntent;
            }
        } catch (Throwable t) {
            // Any Throwable from the query or from building the component returns the original
            // intent unchanged.
            return implicitIntent;
        }
        return implicitIntent;
    }
}
