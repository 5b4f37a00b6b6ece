/*
 * Binds the shared widget code to this app's widget. The update intent names the nested
 * UpdateService, which has the base service render R.layout.widget, write into R.id.reload and
 * update the widgets of IpAddressWidgetProvider.
 */
package com.telbetia.ipaddress;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class IpAddressWidgetProvider extends BaseWidgetProvider {

    @Override
    protected Intent buildUpdateIntent(Context context) {
        return new Intent(context, UpdateService.class);
    }

    public static class UpdateService extends BaseWidgetService {
        @Override
        protected int getTextViewId() {
            return R.id.reload;
        }

        @Override
        protected ComponentName getProviderComponent() {
            return new ComponentName(this, IpAddressWidgetProvider.class);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.widget;
        }
    }
}
