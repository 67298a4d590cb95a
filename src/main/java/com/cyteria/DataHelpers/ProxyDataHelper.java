/*
 * Fetches a JSON array of proxy host names, probes each host, and stores one boolean per host in a
 * private SharedPreferences file. The expected order is getAllProxyServerList, then
 * parseProxySites on its response, then clearSharedPreferences, then checkProxySites. Each probe
 * reply writes its own entry as it arrives, so the file fills in over time and in no fixed order.
 * getProxyListFromSharedPreferences reads back whatever has been written so far. The single
 * instance holds no state of its own; the host map passed to checkProxySites belongs to the caller
 * and is updated in place.
 */
package com.cyteria.DataHelpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyteria.Utilities.AppConstants;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ProxyDataHelper {

    private static final String TAG = "ProxyDataHelper";
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ProxyDataHelper instance;

    public static ProxyDataHelper getInstance(){
        if (instance == null) {
            instance = new ProxyDataHelper();
        }
        return instance;
    }

    public void getAllProxyServerList(JsonHttpResponseHandler jsonAsyncHttpResponseHandler) {
        Log.d(TAG, "getAllProxyServerList: ");
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(AppConstants.PROXY_SITE_LIST_URL, jsonAsyncHttpResponseHandler);
    }

    /**
     * Every host starts as false, meaning not yet confirmed working; duplicate names collapse into
     * one key, and an element that getString can't read is skipped.
     */
    public HashMap<String, Boolean> parseProxySites(JSONArray response) {
        HashMap<String, Boolean> responseList = new HashMap<>();
        for (int i = 0; i < response.length(); i++) {
            try {
                responseList.put(response.getString(i), false);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        return responseList;
    }

    /**
     * Commits once per entry, synchronously, into the same file that
     * getProxyListFromSharedPreferences reads and clearSharedPreferences empties.
     */
    void saveDataInSharedPreferences(HashMap<String, Boolean> proxySiteList, Context context) {
        for (Map.Entry<String, Boolean> data : proxySiteList.entrySet()) {
            String key = data.getKey();
            Boolean value = data.getValue();
            SharedPreferences sharedPref = context.getSharedPreferences(AppConstants.SHARED_PREFRENCES_FILENAME, Context.MODE_PRIVATE);
            sharedPref.edit().putBoolean(key, value).commit();
        }
    }

    public HashMap<String, Boolean> getProxyListFromSharedPreferences(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(AppConstants.SHARED_PREFRENCES_FILENAME, Context.MODE_PRIVATE);
        HashMap<String, Boolean> proxyServerList = new HashMap<>();
        Map<String, ?> allEntries = sharedPref.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            // Assumes every value in the file is a boolean, as saveDataInSharedPreferences writes
            // them.
            proxyServerList.put(entry.getKey(), (Boolean) entry.getValue());
        }
        return proxyServerList;
    }

    public void clearSharedPreferences(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(AppConstants.SHARED_PREFRENCES_FILENAME, Context.MODE_PRIVATE);
        sharedPref.edit().clear().commit();
    }

    public void checkProxySites(HashMap<String, Boolean> proxySiteList, final Context context) {
        Log.d(TAG, "checkProxySites: ");
        AsyncHttpClient client = new AsyncHttpClient();

        for (String key : proxySiteList.keySet()) {
            String completeUrl = "http://" + key + "/ping.php";

            client.get(completeUrl, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    String responseString = new String(responseBody);
                    HashMap<String, Boolean> proxySite = new HashMap<>();
                    // A host counts as working only if the whole body equals proxySuccessStatus
                    // exactly; any other successful reply stores false.
                    if (AppConstants.proxySuccessStatus.equals(responseString)) {
                        proxySiteList.put(key, true);
                        proxySite.put(key, true);
                        saveDataInSharedPreferences(proxySite, context);
                    } else {
                        proxySiteList.put(key, false);
                        proxySite.put(key, false);
                        saveDataInSharedPreferences(proxySite, context);
                    }
                }

                // On a failed request only the saved entry becomes false; the caller's map keeps
                // its earlier value.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    HashMap<String, Boolean> proxySite = new HashMap<>();
                    proxySite.put(key, false);
                    saveDataInSharedPreferences(proxySite, context);
                }
            });
        }
    }
}
