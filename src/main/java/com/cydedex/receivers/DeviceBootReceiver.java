/*
 * Calls Helper.startDownload with the receiving context for every broadcast it gets, without
 * checking the intent's action.
 */
package com.cydedex.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cydedex.utils.Helper;

public class DeviceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        Helper.startDownload(context);
    }
}
