package com.cyteria.Utilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;

public class AppUtility {

    private static AppUtility instance;
    private ProgressDialog progressdialog;

    public static AppUtility getInstance() {
        if (instance == null) {
            instance = new AppUtility();
        }
        return instance;
    }

    /**
     * One dialog is reused while the same Activity is passed in; another Activity gets a new one,
     * since a dialog can't be shown on the window of an Activity that is gone.
     * Showing is skipped if that Activity is finishing.
     */
    public void showProgressDialog(Activity context, String title, String message) {
        if (progressdialog == null || progressdialog.getOwnerActivity() != context) {
            progressdialog = new ProgressDialog(context);
            progressdialog.setOwnerActivity(context);
        }

        progressdialog.setTitle(title);
        progressdialog.setMessage(message);
        if (!context.isFinishing()) {
            progressdialog.show();
        }
    }

    /**
     * Safe to call before any dialog exists; it does nothing then.
     */
    public void dismissProgressDialog() {
        if (progressdialog != null)
            progressdialog.dismiss();
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // All three checks must pass: a null result means no active network, and an available
        // network may still be disconnected.
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
    }

    public void setRefreshColorScheme(SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setColorSchemeResources(
                AppConstants.LOADER_COLOUR_ONE,
                AppConstants.LOADER_COLOUR_TWO,
                AppConstants.LOADER_COLOUR_THREE
        );
    }
}
