/*
 * Gates paid activities and ads by purchased plans. Purchase flags are stored in a shared
 * preferences file named purchases and mirrored in the static sPurchases list that every instance
 * shares. onResume loads that list if it is not yet loaded, then hides or shows the ad banner
 * depending on the adfree purchase. startActivity finds the plan of the target activity through
 * parallel resource arrays; when that plan is not owned, it shows a subscription popup instead of
 * launching. Purchase results for request 10001 are turned into a plan name and sent on a
 * background thread, via reflection, to the static onPurchaseData method of the configured shop
 * class. Client errors are shown in an alert and can revoke purchases the server lists as
 * forbidden.
 */
package main.java.bedrock.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import main.java.bedrock.R;
import main.java.bedrock.SubscriptionsPopup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

/**
 * <p>
 * Base activity that contains support for plans/purchases.
 * </p>
 */

public abstract class BaseActivity extends SherlockFragmentActivity {
    protected final String TAG = "BaseActivity";
    /**
     * While true, startActivity(intent, true) holds the intent in mPendingIntent behind
     * mPendingIntentDialog; setLoading(false) then launches it.
     */
    public boolean mLoading;
    public ProgressDialog mProgressDialog;
    public ProgressDialog mPendingIntentDialog;
    public Intent mPendingIntent;

    public AdView mAdView;

    public static final int RC_PLANS = 3001;
    /**
     * Holds plan names from purchases_names. It stays null until loadPurchases or refreshPurchases
     * fills it, and onResume loads it before reading it.
     */
    public static List<String> sPurchases = null;

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        mLoading = false;

        // The progress dialog is displayed while purchase data is being processed
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle("");
        mProgressDialog.setMessage("Initializing purchase...");
        mProgressDialog.setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tracking runs only when the configured id differs from the literal UA-XXXX-Y. onStop
        // uses the same check, so start and stop calls stay paired.
        if (!getResources().getString(R.string.ga_trackingId).equals("UA-XXXX-Y")) {
            EasyTracker.getInstance(this).activityStart(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadPurchases();
        // If the adfree plan is owned, any existing banner is hidden. Otherwise showAds creates
        // the banner on the first qualifying resume and it is made visible.
        if (sPurchases.contains(getResources().getString(R.string.purchases_adfree))) {
            if (mAdView != null) {
                mAdView.setVisibility(View.GONE);
            }
        } else {
            showAds();
            if (mAdView != null) {
                mAdView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!getResources().getString(R.string.ga_trackingId).equals("UA-XXXX-Y")) {
            EasyTracker.getInstance(this).activityStop(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Clearing the flag launches a deferred intent through the purchase-checking startActivity
     * override, then drops the dialog and pending intent.
     */
    public void setLoading(boolean loading) {
        mLoading = loading;

        if (!mLoading) {
            if (mPendingIntent != null) {
                mPendingIntentDialog.dismiss();
                startActivity(mPendingIntent);
                mPendingIntent = null;
                mPendingIntentDialog = null;
            }
        }
    }

    public void showAds() {
        // The banner is created at most once per instance; once mAdView exists, later calls do
        // nothing.
        if (mAdView == null) {
            /*
             * To make this activity display ads add this activity class to the
             * admob_activities array
             */
            String activityName = this.getClass().getName();
            // Entries must be fully qualified class names, as returned by getClass().getName().
            if (Arrays.asList(getResources().getStringArray(R.array.admob_activities)).contains(
                    activityName)) {
                String publisherId = getResources().getString(R.string.admob_publisher_id);
                if (publisherId != null) {
                    // Create ad view
                    mAdView = new AdView(this, AdSize.SMART_BANNER, publisherId);
                    mAdView.setBackgroundColor(Color.parseColor("#eeeeee"));

                    // Add the ad view to the view
                    ViewGroup layout =
                            (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content))
                                    .getChildAt(0);
                    layout.addView(mAdView);

                    // Load request
                    AdRequest adRequest = new AdRequest();
                    // Emulators always receive test ads, and the configured test device id is
                    // added as well.
                    adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
                    String test_device = getResources().getString(R.string.admob_test_device);
                    if (test_device != null) {
                        adRequest.addTestDevice(test_device);
                    }
                    mAdView.loadAd(adRequest);
                }
            }
        }
    }

    /**
     * With no network, only a toast is shown. Otherwise the response body is parsed as JSON: its
     * message replaces the default text, and each name in its forbidden array is removed from
     * stored purchases before the alert appears. A missing response or an unparsable body leaves
     * the default message.
     */
    protected void onClientError(RetrofitError error) {
        Log.e(TAG, error.toString());
        if (!isNetworkConnected()) {
            Toast.makeText(this, "No network connection", Toast.LENGTH_SHORT).show();
            return;
        }
        String message = "Please try again.";
        try {
            String response = convertStreamToString(error.getResponse().getBody().in());
            JSONObject json = new JSONObject(response);
            if (json.has("message")) {
                message = json.getString("message");
            }
            if (json.has("forbidden")) {
                JSONArray forbidden = json.getJSONArray("forbidden");

                for (int i = 0; i < forbidden.length(); i++) {
                    // Update the local storage to keep it in sync
                    removePurchase(forbidden.getString(i));
                }
            }

        } catch (IOException e) {} catch (JSONException e) {} catch (RuntimeException e) {}
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("A network error occurred");
        alertDialog.setMessage(message);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        /*
         * Showing the dialog can fail, so the exception is ignored. The user won't see the dialog
         * but at least it won't crash.
         */
        try {
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {} catch (Exception e) {}
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        // Any active network counts as connected; its connection state is not checked.
        return (info != null);
    }

    /**
     * Removes the corresponding notification from the bar
     *
     * @param notify_id The notification id.
     */
    public void clearNotifications(long notify_id) {
        // Manage notification
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // clear the notification
        mNotificationManager.cancel((int) notify_id);
    }

    /**
     * The flag is written synchronously with commit, and the name is added to the in-memory list
     * only if it is absent. sPurchases must already be loaded.
     */
    public void addPurchase(String name) {
        SharedPreferences prefs = getSharedPreferences("purchases", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(name, true);
        editor.commit();
        if (!sPurchases.contains(name)) {
            sPurchases.add(name);
        }
    }

    public void removePurchase(String name) {
        SharedPreferences prefs = getSharedPreferences("purchases", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(name);
        editor.commit();
        // Rebuilds the whole list rather than removing one entry, which also creates the list if
        // it was still null.
        refreshPurchases();
    }


    /**
     * Loads the purchases list if it has not been loaded yet
     */
    public void loadPurchases() {
        if (sPurchases == null) {
            refreshPurchases();
        }
    }

    /**
     * Builds a fresh list: a name from purchases_names is kept only if its preference flag is
     * true. Flags for names outside that array are ignored, and list order follows the array.
     */
    public static void refreshPurchases(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("purchases", 0);
        sPurchases = new ArrayList<String>();
        for (String plan : context.getResources().getStringArray(R.array.purchases_names)) {
            boolean purchased = prefs.getBoolean(plan, false);
            if (purchased) {
                sPurchases.add(plan);
            }
        }
    }

    public void refreshPurchases() {
        refreshPurchases(this);
    }

    /**
     * While loading, the intent is held and started later by setLoading(false). A second call
     * before then replaces the pending intent and keeps its dialog.
     */
    public void startActivity(Intent intent, boolean waitForLoading) {
        if (waitForLoading && mLoading) {
            mPendingIntent = intent;
            if (mPendingIntentDialog == null) {
                mPendingIntentDialog = ProgressDialog.show(this, "", "Loading...");
            }
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Purchases disabled, no explicit component, an activity already allowed, or no shop class
        // all lead to a direct launch. In every other case the target's plan is offered in a popup
        // and nothing is launched.
        if (!getResources().getBoolean(R.bool.purchases_enabled)) {
            // Shortcut when purchases are disabled
            super.startActivity(intent);
            return;
        }

        // Determine which intent class is being launched
        ComponentName component = intent.getComponent();
        if (component == null) {
            // Just in case
            super.startActivity(intent);
            return;
        }

        String activityName = component.getClassName();
        if (activityPurchased(activityName)) {
            super.startActivity(intent);
            return;
        }

        // Without a shop activity the purchase cannot be offered, so start the activity anyway
        Class<?> plansClass = getShopActivityClass();
        if (plansClass == null) {
            super.startActivity(intent);
            return;
        }

        String planName = getActivityPlanName(activityName);

        // Show the subscription popup for the plan of the requested activity
        int index = Arrays.asList(getResources().getStringArray(R.array.purchases_names))
                .indexOf(planName);
        // planName is non-null here, because activityPurchased already let through activities that
        // have no plan.
        if (index == -1) {
            Toast.makeText(this, "Plan not found: " + planName, Toast.LENGTH_SHORT).show();
            return;
        }
        // purchases_names and purchases_ids are parallel arrays. With names [basic, pro] and ids
        // [p1, p2], plan pro has index 1 and product id p2.
        String planId = getResources().getStringArray(R.array.purchases_ids)[index];
        SubscriptionsPopup popup = new SubscriptionsPopup(this, planId, plansClass);
        popup.show();
    }

    public Class<?> getShopActivityClass() {
        String className = getResources().getString(R.string.shop_activity);
        Class<?> myClass = null;
        try {
            // Needs the fully qualified name from shop_activity. A missing class is logged and
            // null is returned.
            myClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Class not found " + className, e);
        }
        return myClass;
    }

    /**
     * Determines whether any of the given plans has been purchased. If none has, the subscription
     * popup for the first plan is shown.
     *
     * @param plans the plan names of which at least one has to be purchased.
     * @return true if purchases are disabled or one of the plans is purchased, false otherwise.
     */
    public boolean requiresPlan(String... plans) {
        if (!getResources().getBoolean(R.bool.purchases_enabled)) {
            // Shortcut when purchases are disabled
            return true;
        }

        // Sanity check: update the purchases list if necessary
        loadPurchases();

        // Owning any one of the listed plans grants access.
        for (String plan : plans) {
            // If any of these return true then they have access to the activity
            if (sPurchases.contains(plan)) {
                return true;
            }
        }

        // None of the plans is purchased. If the shop activity class cannot be found
        // then just return false
        Class<?> myClass = getShopActivityClass();
        if (myClass == null) {
            return false;
        }

        // Look up the product id of the first required plan
        int index = Arrays.asList(getResources().getStringArray(R.array.purchases_names)).indexOf(
                plans[0]);
        // Only the first plan is offered. For example, requiresPlan(pro, basic) with neither owned
        // shows the popup for pro.
        if (index == -1) {
            Toast.makeText(this, "Plan not found: " + plans[0], Toast.LENGTH_SHORT).show();
            return false;
        }
        String planId = getResources().getStringArray(R.array.purchases_ids)[index];

        SubscriptionsPopup popup = new SubscriptionsPopup(this, planId, myClass);
        popup.show();

        return false;
    }

    public String getActivityPlanName(String activity) {
        // purchases_activities and purchases_activities_plans are parallel: the activity at index
        // i needs the plan at index i.
        String[] paidActivities = getResources().getStringArray(R.array.purchases_activities);
        int index = Arrays.asList(paidActivities).indexOf(activity);
        if (index == -1) {
            // The activity does not require a plan
            return null;
        }

        return getResources().getStringArray(R.array.purchases_activities_plans)[index];
    }

    /**
     * Utility function for startActivity
     */
    public boolean activityPurchased(Class<?> intentClass) {
        return activityPurchased(intentClass.getName());
    }

    public boolean activityPurchased(String activityName) {
        // Check if disabled
        if (!getResources().getBoolean(R.bool.purchases_enabled)) {
            return true;
        }
        String planName = getActivityPlanName(activityName);
        // Reads sPurchases without loading it, so it relies on loadPurchases having already run,
        // as onResume does.
        if (planName == null || sPurchases.contains(planName)) {
            return true;
        }

        return false;
    }

    public void onUpgradeSuccess(final String name) {
        // Toasts and view changes go through runOnUiThread, so this can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addPurchase(name);
                Toast.makeText(getBaseContext(), "Thank you for your purchase!", Toast.LENGTH_SHORT)
                        .show();
                if (name.equals(getResources().getString(R.string.purchases_adfree))) {
                    if (mAdView != null) {
                        mAdView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    public void onUpgradeFailure(final RetrofitError error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(), "Please try \"Restore Purchases\" again.",
                        Toast.LENGTH_LONG).show();
                onClientError(error);
            }
        });
    }

    /**
     * Passes the purchase data to the static onPurchaseData method of the class defined in
     * shop_activity (via reflection), showing a progress dialog meanwhile.
     */
    public void onPurchaseData(final String data, final String signature,
            final String productName) {
        // Runs on the worker thread started by onActivityResult. Showing and dismissing the dialog
        // are posted to the UI thread, while the reflective call blocks this thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.show();
            }
        });

        // Get the shop activity class and call dynamically
        String className = getResources().getString(R.string.shop_activity);
        try {
            Class<?> myClass = Class.forName(className);
            // The shop class must declare a public static onPurchaseData(BaseActivity, String,
            // String, String). It must be static because invoke is given a null receiver.
            Method method =
                    myClass.getMethod("onPurchaseData", BaseActivity.class, String.class,
                            String.class, String.class);
            method.invoke(null, this, data, signature, productName);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Class not found " + className, e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Class not found " + className, e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Class not found " + className, e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Class not found " + className, e);
        } catch (SecurityException e) {
            Log.e(TAG, "Class not found " + className, e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Class not found " + className, e);
        }

        // Posted after the reflective call has returned or one of the caught exceptions was
        // logged, so the dialog also closes on those failures.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
            }
        });
    }

    /**
     * Maps the productId field of the purchase JSON to its plan name through the parallel ids and
     * names arrays. Returns null if the JSON cannot be parsed.
     */
    public String getNameFromPurchaseData(String data) {
        String name = null;
        try {
            JSONObject json = new JSONObject(data);
            String productId = json.getString("productId");
            int pos = Arrays.asList(getResources().getStringArray(R.array.purchases_ids)).indexOf(
                    productId);
            name = getResources().getStringArray(R.array.purchases_names)[pos];
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing purchase data", e);
            e.printStackTrace();
        } catch (NullPointerException e) {
            Log.e(TAG, "Error parsing purchase data", e);
            e.printStackTrace();
        }
        return name;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 10001 with RESULT_OK are handled; other results are
        // ignored.
        if (requestCode == 10001) {
            if (resultCode == Activity.RESULT_OK) {
                final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                final String productName = getNameFromPurchaseData(purchaseData);

                if (productName == null) {
                    Toast.makeText(BaseActivity.this,
                            "An error occurred processing purchase. Please try again",
                            Toast.LENGTH_SHORT).show();
                } else {
                    // A new thread keeps the shop call off the UI thread; onPurchaseData posts its
                    // dialog work back.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            onPurchaseData(purchaseData, signature, productName);
                        }
                    }).start();
                }
            }
        }
    }

    private static String convertStreamToString(InputStream is) {
        // The \A delimiter matches only at the start of input, so the first token is the whole
        // stream. An empty stream yields an empty string.
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
