/*
 * A settings screen that hosts a preference list and sells a one-time in-app product called
 * "premium" through Google Play Billing. onCreate sets up the toolbar, places SettingFragment in
 * the container on the back stack, colours the system bars and starts the billing connection. A
 * successful connection queries the product details, which makePurchase later uses to launch the
 * purchase flow. purchasesUpdatedListener receives purchase results, and completePurchase
 * acknowledges each one, records premium, shows a dialog and restarts the app. The fragment
 * handles each preference click, and ratingPopUp is a static rating dialog that any Activity can
 * show.
 */
package com.galbenex.cutewallpapers.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.collect.ImmutableList;
import com.galbenex.cutewallpapers.AppController;
import com.galbenex.cutewallpapers.R;
import com.galbenex.cutewallpapers.util.StorageHelper;
import com.galbenex.cutewallpapers.util.Utils;

import java.util.List;
import java.util.Objects;

public class SettingActivity extends AppCompatActivity{
    public static final String TAG = "SettingActivity";
    /**
     * Tag for the fragment placed in the container; its transaction is also added to the back
     * stack, which onBackPressed relies on.
     */
    public static final String FRAGMENT_TAG_SETTING = "settings";
    private Toolbar toolbar;
    /**
     * Created by setupBilling, which onCreate calls; the fragment reads this field directly
     * through its host activity.
     */
    private BillingClient billingClient;
    /**
     * Filled asynchronously by queryProduct's callback and null until a non-empty product list
     * arrives; makePurchase builds its flow parameters from it.
     */
    private ProductDetails productDetails;
    /**
     * Last purchase passed to completePurchase; the UI-thread lambda there reads its token from
     * this field.
     */
    private Purchase purchase;


    /**
     * Registered on the client in setupBilling, so it receives the results of launchBillingFlow.
     * When the code is OK and the list is non-null, each purchase goes to completePurchase. A
     * cancellation or any other code is only logged, and the screen stays as it was.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null){
                for (Purchase purchase : list){
                    completePurchase(purchase);
                }
            }else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
                Log.i(TAG, "onPurchasesUpdated: Purchase Canceled");

            }else {
                Log.i(TAG, "onPurchasesUpdated: Error");
            }
        }
    };

    /**
     * Only the PURCHASED state leads to any action; a purchase in another state, such as pending,
     * is stored in the field and nothing else happens. The work runs through runOnUiThread, so the
     * dialog is built on the main thread whichever thread delivered the callback.
     */
    private void completePurchase(Purchase item) {
        purchase = item;
        if (item.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
            runOnUiThread(() -> {
                // The acknowledgement is sent asynchronously and its result is only logged, so
                // premium is recorded without waiting for it.
                acknowledgePurchase(purchase.getPurchaseToken());
                MainActivity.mIsPremium = true;
                // The "premium" flag in the private "PREF_PREMIUM" file keeps premium across
                // launches, while the static MainActivity field updates the running process.
                SharedPreferences preferences = getSharedPreferences("PREF_PREMIUM", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("premium", true);
                editor.apply();
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The dialog cannot be cancelled, so the only way out is the Okay button, which
                // always leads to restart.
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_premium);
                final AppCompatButton btnOkay = dialog.findViewById(R.id.btnOkay);
                btnOkay.setOnClickListener(view -> {
                    dialog.dismiss();
                    restart();
                });
                dialog.show();
                // The window size and gravity are set after show(), once the dialog's window has
                // been laid out.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setGravity(Gravity.CENTER);
            });
        }

    }

    /**
     * Asks for the details of a single INAPP product whose id is "premium". Only setupBilling
     * calls this, after a successful connection, and the answer arrives later through the
     * listener.
     */
    private void queryProduct() {
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(
                        ImmutableList.of(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId("premium")
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()
                        )
                ).build();
        ProductDetailsResponseListener productDetailsResponseListener =
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
                        // When the list is empty, productDetails keeps its previous value, which
                        // is null on the first query, and the purchase cannot be launched.
                        if (!list.isEmpty()){
                            productDetails = list.get(0);
                        }else {
                            Log.i(TAG, "onProductDetailsResponse: No products");
                        }
                    }
                };
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }

    /**
     * Starts MainActivity and finishes every activity in this task with the same affinity, so the
     * app comes back up with the new premium state.
     */
    private void restart() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        ActivityCompat.finishAffinity(SettingActivity.this);
    }
    /**
     * Builds a new client on every call and replaces the field. A successful setup triggers
     * queryProduct. A disconnection is only logged and is not retried here.
     */
    private void setupBilling(){
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.i(TAG, "OnBillingSetupFinish connection lost");
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    Log.i(TAG, "OnBillingSetupFinish connected");
                    queryProduct();
                }else {
                    Log.i(TAG, "OnBillingSetupFinish failed");
                }
            }
        });
    }

    /**
     * Public, so it can be called with any purchase token; the response code and debug message are
     * only logged.
     */
    public void acknowledgePurchase(String purchaseToken){
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
            int responseCode = billingResult.getResponseCode();
            String debugMassage = billingResult.getDebugMessage();

            Log.d(TAG, "acknowledgePurchase: " + responseCode + " " + debugMassage);
        });
    }
    /**
     * Must run after onCreate has found the toolbar; requireNonNull throws if no action bar
     * results.
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("Settings");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Lets other screens open the settings from any Context without building the Intent
     * themselves.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        context.startActivity(intent);
    }

    /**
     * The fragment is added with addToBackStack, so the count is 1 while the settings are shown.
     * Popping that entry would leave the container empty, so the activity finishes instead.
     * super.onBackPressed still runs afterwards.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        toolbar = findViewById(R.id.toolbar);
        setupToolbar();
        // replace together with addToBackStack produces the single back stack entry that
        // onBackPressed checks for.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new SettingFragment(), FRAGMENT_TAG_SETTING)
                .addToBackStack("Settings")
                .commit();
        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.background2_color));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.background_color));
        // Billing starts last, after the layout and fragment transaction are in place.
        setupBilling();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so it behaves exactly like the back
        // key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads its screen from preference_setting and acts as the click listener for each preference
     * it finds, and as the change listener for the notification switch. The key constants must
     * match the keys in that XML. They are compile-time constants, so onPreferenceClick can use
     * them as switch labels.
     */
    public static class SettingFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
        private final String KEY_PARENT = "Pref.Key.Holder";
        private final String KEY_NOTIFICATION = "Pref.Key.Notification";
        private final String KEY_VERSION = "Pref.Key.Version";
        private final String KEY_REMOVE_ADS = "Pref.Key.Remove_Ads";
        private final String KEY_FEEDBACK = "Pref.Key.Feedback";
        private final String KEY_RECOMMEND = "Pref.Key.Recommend";
        private final String KEY_STORAGE = "Pref.Key.Storage";
        private final String KEY_CACHE = "Pref.Key.Cache";
        private final String KEY_RATE = "Pref.Key.Rate";
        private final String KEY_MORE = "Pref.Key.More";
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preference_setting, rootKey);

            // The notification state is read from the app's preference helper and pushed into the
            // switch, so the helper, not the switch's own stored value, is the source of truth.
            boolean isNotificationOn = AppController.getPrefHelper(getActivity()).isNotificationOn();
            final PreferenceScreen preferenceScreen = getPreferenceScreen();
            @SuppressLint("RestrictedApi")
            final Preference feedback = findPreference(KEY_FEEDBACK);
            final Preference recommend = findPreference(KEY_RECOMMEND);
            final Preference storage = findPreference(KEY_STORAGE);
            final Preference cache = findPreference(KEY_CACHE);
            final Preference removeAds = findPreference(KEY_REMOVE_ADS);
            final SwitchPreferenceCompat notification = findPreference(KEY_NOTIFICATION);
            final Preference rate = findPreference(KEY_RATE);
            final Preference more = findPreference(KEY_MORE);
            Preference version = findPreference(KEY_VERSION);


            // Each null check lets the XML leave out a preference without a crash.
            if(notification != null) {
                notification.setOnPreferenceChangeListener(this);
                notification.setOnPreferenceClickListener(this);
                notification.setChecked(isNotificationOn);
            }
            if(recommend != null) {
                recommend.setOnPreferenceClickListener(this);
                recommend.setSummary(R.string.setting_summary_recommend);
            }
            if(feedback != null) {
                feedback.setOnPreferenceClickListener(this);
                feedback.setSummary(R.string.setting_summary_feedback);
            }
            if(storage != null) {
                storage.setOnPreferenceClickListener(this);
            }
            if(cache != null) {
                cache.setOnPreferenceClickListener(this);
            }
            if(rate != null) {
                rate.setOnPreferenceClickListener(this);
            }
            if(more != null) {
                more.setOnPreferenceClickListener(this);
            }
            if(removeAds != null) {
                removeAds.setOnPreferenceClickListener(this);
                removeAds.setSummary(R.string.setting_summary_remove_ads);
            }
            if (version != null) {
                version.setSummary("6.0.24");
            }

            // Handler() binds to the looper of the current thread, which here is the main thread.
            // After 500 ms, when the host is a SettingActivity and the remove-ads entry was found,
            // that entry is removed from the screen, since the local flag is false.
            new Handler().postDelayed(() -> {

                boolean remove_ads = false;
                if (getActivity() instanceof SettingActivity) {
                    if (!remove_ads) {
                        if (removeAds != null)
                            preferenceScreen.removePreference(removeAds);
                    }
                }
            }, 500);

        }

        /**
         * Only the notification switch registers this listener, so newValue is the switch's
         * Boolean. Returning true lets the switch keep the new checked state.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean isAdd = (Boolean) newValue;
            AppController.getPrefHelper(getActivity()).setNotificationState(isAdd);
            if(isAdd){
                Toast.makeText(getActivity(), R.string.message_notification_on, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.message_notification_off, Toast.LENGTH_SHORT).show();
            }
            return true;
        }


        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Returns false for every key, so the default click handling still runs. For the
            // notification switch, that default toggle is what fires onPreferenceChange.
            switch (preference.getKey()) {
                case KEY_RECOMMEND:
                    Utils.shareApp(getActivity(), getString(R.string.app_label));
                    break;
                case KEY_FEEDBACK:
                    Utils.launchEmailApp(getActivity(), "support@example.com", true);
                    break;
                case KEY_CACHE:
                    // The cache is cleared only when StorageHelper reports it can be; otherwise a
                    // toast explains why nothing happened.
                    if(StorageHelper.canClearCache(getActivity())) {
                        StorageHelper.clearCache(getActivity());
                    }
                    else{
                        Toast.makeText(getActivity(), R.string.message_cache_not_available, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case KEY_STORAGE:
                    // Shows the absolute path of the album folder named by the directory_name
                    // string.
                    Toast.makeText(getActivity()
                            ,"Downloaded wallpapers are saved to "+StorageHelper.getAlbum(getActivity(),getResources().getString(R.string.directory_name)).getAbsolutePath()
                            ,Toast.LENGTH_LONG).show();
                    break;
                case KEY_REMOVE_ADS:
                    // Inside the adsRemoved check, a purchase is launched only when Play services
                    // are present, the client is ready and the product details have loaded. If the
                    // client is not ready, setupBilling reconnects and queries the product again,
                    // so another tap is needed.
                    if (getActivity() instanceof SettingActivity) {
                        SettingActivity activity = (SettingActivity) getActivity();
                        boolean adsRemoved = true;
                        if (!adsRemoved){
                            if (activity.isGooglePlayServicesAvailable(activity)){
                                if (activity.billingClient.isReady()){
                                    if (activity.productDetails != null){
                                        activity.makePurchase();
                                    }
                                }else {
                                    activity.setupBilling();
                                }
                            } else {
                                Toast.makeText(getActivity(), R.string.no_play_services, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                case KEY_RATE:
                    // The cast assumes the fragment is hosted by SettingActivity, although
                    // ratingPopUp itself only needs an Activity.
                    ratingPopUp((SettingActivity) getActivity());
                    break;
                case KEY_MORE:
                    // Opens the developer's store page with ACTION_VIEW; as the last case it needs
                    // no break.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
            }
            return false;
        }

        /**
         * Adds a vertical divider between the preference rows once the list view exists.
         */
        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            final RecyclerView listView = getListView();
            if (listView != null) {
                listView.addItemDecoration(
                        new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
                );
            }
        }
    }
    /**
     * Only ConnectionResult.SUCCESS counts as available; any other status, such as missing or out
     * of date, returns false.
     */
    public boolean isGooglePlayServicesAvailable(Context context){
        final int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return status == ConnectionResult.SUCCESS;
    }
    /**
     * Needs productDetails from queryProduct. A NullPointerException thrown while building the
     * parameters or launching the flow is caught and printed, so the tap has no visible effect.
     * The outcome of the flow arrives at purchasesUpdatedListener.
     */
    public void makePurchase(){
        try {
            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build()
                    );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            billingClient.launchBillingFlow(this, billingFlowParams);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }
    /**
     * Builds a cancellable star-rating dialog on the given Activity. The label follows the star
     * count, and Submit picks the next step from the rating.
     */
    public static void ratingPopUp(final Activity mContext) {
        Dialog dialog = new Dialog(mContext);

        dialog.setOnCancelListener(DialogInterface::dismiss);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_rating);

        TextView tvRating = dialog.findViewById(R.id.tvRating);
        TextView tvLater = dialog.findViewById(R.id.tvLater);
        TextView tvSubmit = dialog.findViewById(R.id.tvSubmit);

        RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
        // Only whole values from 1 to 5 change the label; any other value, such as 0 or 2.5,
        // leaves the text as it was.
        ratingBar.setOnRatingBarChangeListener((ratingBar1, value, b) -> {
            if (value == 1) {
                tvRating.setText(mContext.getResources().getString(R.string.very_bad));
            } else if (value == 2) {
                tvRating.setText(mContext.getResources().getString(R.string.poor));
            } else if (value == 3) {
                tvRating.setText(mContext.getResources().getString(R.string.just_okay));
            } else if (value == 4) {
                tvRating.setText(mContext.getResources().getString(R.string.good));
            } else if (value == 5) {
                tvRating.setText(mContext.getResources().getString(R.string.excellent));
            }
        });

        tvLater.setOnClickListener(view -> dialog.dismiss());

        tvSubmit.setOnClickListener(view -> {
            float ratingVal = ratingBar.getRating();
            // 0 means no stars were chosen, and the dialog stays open. For example, 3 or 4.5 falls
            // in the middle branch and opens a thank-you message, while 5 skips it, reaches the
            // last branch and opens the store listing.
            if (ratingVal == 0) {
                Toast.makeText(mContext, "Please select Stars", Toast.LENGTH_LONG).show();
            } else if (ratingVal > 0 && ratingVal < 5) {
                dialog.cancel();
                Dialog dialog1 = new Dialog(mContext);
                dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog1.setCancelable(true);
                dialog1.setContentView(R.layout.dialog_rating_message);
                TextView dismissButton = dialog1.findViewById(R.id.tvOK);
                dismissButton.setOnClickListener(view1 -> dialog1.cancel());
                dialog1.show();
                dialog1.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog1.getWindow().setGravity(Gravity.CENTER);
            } else if (ratingVal > 4) {
                dialog.cancel();
                Utils.launchMarket(mContext);
            }
        });

        // Nothing is shown when the activity lacks window focus, for example while another dialog
        // covers it. The listeners have already been set, but this dialog is then dropped.
        if (!mContext.hasWindowFocus())
            return;
        dialog.show();
        // The size and gravity are applied after show(), matching the premium dialog, so the popup
        // spans the width and sits in the centre.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
    }
}
