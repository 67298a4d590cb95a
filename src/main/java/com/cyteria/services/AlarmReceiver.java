package com.cyteria.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyteria.DataHelpers.ProxyDataHelper;
import com.cyteria.Utilities.AppUtility;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;

/**
 * Receives the daily alarm that MainActivity schedules and refreshes the stored mirror results
 * the same way a start does, with no UI.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // With no network this day's refresh is skipped, and the stored results stay as they were.
        if (!AppUtility.getInstance().isNetworkAvailable(context)) {
            return;
        }
        final ProxyDataHelper proxyDataHelper = ProxyDataHelper.getInstance();
        proxyDataHelper.getAllProxyServerList(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Old results are cleared only after a new list has arrived, so a failed fetch
                // leaves the previous results in place.
                proxyDataHelper.clearSharedPreferences(context);
                proxyDataHelper.checkProxySites(proxyDataHelper.parseProxySites(response), context);
            }
        });
    }
}
