package com.cyteria.view;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyteria.DataHelpers.ProxyDataHelper;
import com.cyteria.R;
import com.cyteria.Utilities.AppUtility;
import com.cyteria.Utilities.CustomAutoCompleteTextChangeListener;
import com.cyteria.Utilities.CustomAutoCompleteView;
import com.cyteria.database.DatabaseHandler;
import com.cyteria.model.AutoComplete;
import com.cyteria.services.AlarmReceiver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "MainActivity";
    /**
     * Store for past entries; stays null if its construction throws in onCreate.
     */
    DatabaseHandler databaseH;
    public ArrayAdapter<String> myAdapter;
    /**
     * Maps host name to working flag. Each successful list download replaces it, the probe
     * callbacks then update it in place, and appendProxyServer fills it from saved or default
     * hosts when it is empty.
     */
    public HashMap<String,Boolean> proxySitesList = new HashMap<>();
    ProxyDataHelper proxyDataHelper = ProxyDataHelper.getInstance();
    private Toolbar toolbar;
    public CustomAutoCompleteView urlEditText;
    /**
     * Placeholder shown in the suggestion dropdown before any lookup.
     */
    public String[] item = new String[] { "Please search..."};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // hide the title in the toolbar
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        urlEditText = (CustomAutoCompleteView) findViewById(R.id.urlEditText);
        urlEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Failures here are only printed, so the screen still opens without suggestions.
        try{
            databaseH = new DatabaseHandler(this);
            urlEditText.addTextChangedListener(new CustomAutoCompleteTextChangeListener(this));
            myAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,item);
            urlEditText.setAdapter(myAdapter);
        }catch (NullPointerException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }

        Button goButton = (Button) findViewById(R.id.goButton);
        goButton.setOnClickListener(this);

        // Both run on every create, so each new instance of the screen downloads and probes the
        // list again.
        getProxySitesFromServer();
        setProxyUpdateAlarm(this);
    }

    /**
     * Used only when neither memory nor the preferences file has any host; all are marked working
     * so one can be picked without probing.
     */
    private HashMap<String,Boolean> getDefaultProxyList(){
        HashMap<String,Boolean> defaultProxyList = new HashMap<>();
        defaultProxyList.put("mirror-a.example",true);
        defaultProxyList.put("mirror-b.example",true);
        defaultProxyList.put("mirror-c.example",true);
        defaultProxyList.put("mirror-d.example",true);
        defaultProxyList.put("mirror-e.example",true);
        defaultProxyList.put("mirror-f.example",true);
        return defaultProxyList;
    }

    private void getProxySitesFromServer() {
        if(AppUtility.getInstance().isNetworkAvailable(this)){
            AppUtility.getInstance().showProgressDialog(this,null,getResources().getString(R.string.proxy_update_msg));
            // get list of all proxy Servers from remote server
            proxyDataHelper.getAllProxyServerList(new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    // Order matters: parsing sets every host to false, and clearing drops hosts
                    // from the last run before the probes write fresh results. Until a probe
                    // succeeds, the list is not empty but has no working host, so a Go press in
                    // that window finds no proxy rather than falling back.
                    AppUtility.getInstance().dismissProgressDialog();
                    proxySitesList = proxyDataHelper.parseProxySites(response);
                    clearProxyServerList();
                    checkAllProxyServers();
                }

                // Each failure overload covers a different body type and only closes the dialog,
                // leaving proxySitesList as it was.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    AppUtility.getInstance().dismissProgressDialog();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    AppUtility.getInstance().dismissProgressDialog();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    AppUtility.getInstance().dismissProgressDialog();
                }
            });
        } else{
            // Without a network proxySitesList stays empty, so appendProxyServer later falls back
            // to saved or default hosts.
            Toast.makeText(getApplicationContext(),R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the field each time the screen returns to the front.
        urlEditText.setText("");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(!AppUtility.getInstance().isNetworkAvailable(this)){
            Toast.makeText(getApplicationContext(),R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    public void insertData(String newData){
        // Stores the text as typed, before validateUrl adds a scheme.
        databaseH.create(new AutoComplete(newData));
    }

    /**
     * Copies the matching texts into an array in the order read returns them; the local array
     * hides the item field.
     */
    public String[] getItemsFromDb(String searchTerm){
        // add items on the array dynamically
        List<AutoComplete> matches = databaseH.read(searchTerm);
        String[] item = new String[matches.size()];
        int x = 0;
        for (AutoComplete record : matches) {
            item[x] = record.autocomplete_text;
            x++;
        }
        return item;
    }

    void checkAllProxyServers(){
        proxyDataHelper.checkProxySites(proxySitesList,this);
    }

    void clearProxyServerList(){
        proxyDataHelper.clearSharedPreferences(this);
    }
    /**
     * An empty field only shows a toast. Otherwise the entry is saved, then normalized and
     * wrapped, and the web view opens only if a proxy was found.
     */
    private void goButtonClicked(){
        Log.d(TAG, "goButtonClicked: "+urlEditText.getText());
        String url = String.valueOf(urlEditText.getText());
        if(!url.isEmpty()){
            insertData(url);
        } else{
            Toast.makeText(getApplicationContext(),"Please enter url", Toast.LENGTH_SHORT).show();
            return;
        }

        url = validateUrl(url);
        url = appendProxyServer(url);
        if(url != null){
            openWebViewActivity(url);
        }
    }

    private String validateUrl(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        return url;
    }

    private String appendProxyServer(String url) {

        String modifiedUrl = null;
        Log.d(TAG, "appendProxyServer: proxylist "+proxySitesList);
        ArrayList<String> workingProxy = new ArrayList<>();

        // Falls back in order: the in-memory map, then the saved file, then the default hosts.
        if(proxySitesList.isEmpty()) {
            proxySitesList = proxyDataHelper.getProxyListFromSharedPreferences(this);
            if(proxySitesList.isEmpty()) {
                proxySitesList = getDefaultProxyList();
            }
        }

        for (Map.Entry<String, Boolean> data : proxySitesList.entrySet()) {
            Boolean proxyStatus = data.getValue();
            // Only hosts marked true are candidates.
            if(proxyStatus){
                String key = data.getKey();
                workingProxy.add(key);
            }
        }
        if(proxySitesList != null && !workingProxy.isEmpty()) {
            Random random = new Random();
            // With three working hosts the index is 0, 1 or 2, each equally likely.
            int rdmNumber = random.nextInt(workingProxy.size());
            String randomProxy = workingProxy.get(rdmNumber);
            // The encoded values are URL-escaped, so they reach the gateway unchanged.
            modifiedUrl = "https://gateway.example/r.php?proxy=" + encodeBase64(randomProxy) + "&site=" + encodeBase64(url) + "&mobile=true";
            Log.d(TAG, "appendProxyServer: "+ modifiedUrl);
        } else{
            // Returns null here, which goButtonClicked takes as the signal not to open anything.
            Toast.makeText(getApplicationContext(),"No proxy server is available", Toast.LENGTH_SHORT).show();
        }

        return modifiedUrl;
    }

    /**
     * Encodes UTF-8 bytes as one line of Base64, URL-escaped for the query string, since + / =
     * would otherwise be changed on the way.
     */
    private String encodeBase64(String string)
    {
        // If the encoding fails, the empty array is kept and nothing is encoded.
        byte[] data = new byte[0];
        try {
            data = string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // For "a" the bytes encode to "YQ==", which Uri.encode turns into "YQ%3D%3D".
        return Uri.encode(Base64.encodeToString(data, Base64.NO_WRAP));
    }
    private void openWebViewActivity(String url) {
        // The network is checked again here, since it may have dropped after the list was fetched.
        if (url != null) {
            if (AppUtility.getInstance().isNetworkAvailable(this)) {
                Intent webIntent = new Intent(this, WebViewActivity.class);
                Log.d(TAG, "openWebViewActivity: " + url);
                webIntent.putExtra("url", url);
                startActivity(webIntent);
            }
            else
            {
                Toast.makeText(getApplicationContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            }
            }
    }

    // schedules a daily broadcast at 9:00 to refresh the proxy list
    private void setProxyUpdateAlarm(Context context) {
        Calendar updateTime = Calendar.getInstance();
        // Seconds and milliseconds keep their current values. If 9:00 has already passed today,
        // the start time lies in the past and the alarm is due at once.
        updateTime.set(Calendar.HOUR_OF_DAY, 9);
        updateTime.set(Calendar.MINUTE, 0);

        Intent downloader = new Intent(context, AlarmReceiver.class);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same
        // intent before a new one is made.
        PendingIntent recurringDownload = PendingIntent.getBroadcast(
                context, 0, downloader,PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                updateTime.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, recurringDownload);
    }

    @Override
    public void onClick(View v) {
        // Only the Go button is registered with this listener.
        switch (v.getId()) {
            case R.id.goButton:
                goButtonClicked();
                break;
        }
    }
}
