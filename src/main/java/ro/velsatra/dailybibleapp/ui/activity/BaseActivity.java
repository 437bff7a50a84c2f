/*
 * Shared base for the app's screens, plus static helpers that other screens and dialogs call.
 * Instances set up the toolbar and inflate the main menu, and route menu choices to settings,
 * about, feedback, terms and the two share paths. They register with EventBus from onStart to
 * onStop and track whether the screen is showing in activityVisible. The static helpers pick a
 * weekday background photo from assets, share the currently selected quote, toggle ads, open
 * external targets, and log Firebase select-content events. The selected quote comes from the list
 * and position held by BibleApplication's config.
 */
package ro.velsatra.dailybibleapp.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.velsatra.dailybibleapp.R;
import ro.velsatra.dailybibleapp.application.BibleApplication;
import ro.velsatra.dailybibleapp.objects.Links;
import ro.velsatra.dailybibleapp.objects.MessageEvent;
import ro.velsatra.dailybibleapp.ui.dialog.AboutDialog;
import ro.velsatra.dailybibleapp.ui.dialog.FeedbackDialog;
import ro.velsatra.dailybibleapp.ui.dialog.TermsDialog;
import ro.velsatra.dailybibleapp.utils.ListUtils;
import ro.velsatra.dailybibleapp.utils.LogService;
import ro.velsatra.dailybibleapp.utils.Utils;

public class BaseActivity extends AppCompatActivity {

    /**
     * True from onCreate or onResume until onPause, onStop or onDestroy sets it false.
     */
    protected boolean activityVisible = false;

    /**
     * Does nothing unless the show_ads resource flag is on. Then the runtime config decides
     * whether the ad is hidden or enabled.
     */
    public static void enableAds(Activity activity, View rootView) {
        if (activity == null)
            return;
        if (rootView == null)
            return;
        if (activity.getResources().getBoolean(R.bool.show_ads)) {
            if (!BibleApplication.getConfig().isAdsEnabled()) {
                Utils.hideAd(activity, rootView);
            } else {
                Utils.enableAds(activity, rootView);
            }
        }
    }

    /**
     * Shares the selected quote, as name and source, with a website link carrying the package name
     * as a parameter. Nothing happens if no link is selected or the share dialog cannot show link
     * content.
     */
    private void facebookShare(final Context context) {
        final Links link = Links.getLink(BibleApplication.getConfig().getAllItemsList(), BibleApplication.getConfig().getSelectedPosition());
        if (link == null) {
            return;
        }
        String quote = link.getName() + " " + link.getSource();
        String urlFinal = context.getString(R.string.WEBSITE_URL) + "/?param=" + context.getString(R.string.package_name);
        ShareDialog shareDialog = new ShareDialog(this);
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder().
                setQuote(quote).
                setContentUrl(Uri.parse(urlFinal)).
                build();
            shareDialog.show(linkContent);
        }
    }

    /**
     * Builds the asset name from the weekday of the link's day and month in the current year, for
     * example a result of 3 gives "3.jpg". When the list is empty or the position has no link,
     * "7.jpg" is used.
     */
    public static String getPhotoForDay(int position) {
        String photo = null;
        if (!ListUtils.checkListEmpty(BibleApplication.getConfig().getAllItemsList())) {
            Links link = Links.getLink(BibleApplication.getConfig().getAllItemsList(), position);
            if (link != null) {
                photo = Utils.getDayOfWeek(link.getDateDay() + "/" + link.getDateMonth() + "/" + Utils.getCurrentYear()) + ".jpg";
            }
        }
        if (photo == null) {
            photo = "7.jpg";
        }
        return photo;
    }

    private static Uri getPhotoUri(int position) {
        String photo = getPhotoForDay(position);
        // Asset URI form, so Glide loads the photo from the APK's assets folder.
        return Uri.parse("file:///android_asset/" + photo);
    }

    public static void googleAnalyticsEvent(String itemCategory, String itemName) {
        // An empty brand makes the three-argument version log the placeholder brand label.
        googleAnalyticsEvent(itemCategory, itemName, "");
    }

    public static void initBackgroundPicture(Activity activity, int position) {
        if (activity == null)
            return;
        // Expects the layout to have R.id.imageView. If it is absent, loadBackground gets null and
        // does nothing.
        ImageView imageView = activity.findViewById(R.id.imageView);
        loadBackground(activity, imageView, getPhotoUri(position));
    }

    private static void loadBackground(Context activity, ImageView imageView, Uri imageUri) {
        if (activity == null)
            return;
        if (imageView == null)
            return;
        if (imageUri == null)
            return;
        // Loads asynchronously and cross-fades the new image over the old one.
        Glide.with(activity).
                load(imageUri).
                fitCenter().
                centerCrop().
                transition(DrawableTransitionOptions.withCrossFade()).
                into(imageView);
    }

    public static void openMarket(Context activity) {
        try {
            // Opens the store page via the market scheme. With no app that handles it, an error
            // toast is shown instead of crashing.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getString(R.string.package_name))));
        } catch (ActivityNotFoundException anfe) {
            Utils.toastShow(activity, activity.getString(R.string.textErrorMessage));
        }
    }

    public static void openPrivacyPolicy(final Context activity) {
        googleAnalyticsEvent(activity.getString(R.string.textPrivacyPolicy), activity.getString(R.string.textOnClick));
        TermsDialog termsDialog = new TermsDialog();
        termsDialog.setShowPrivacy(true);
        // Same terms dialog as openTerms, switched to its privacy-policy content before it is
        // shown.
        termsDialog.showDialog(activity, true);
    }

    public static void openSettings(Context context, boolean openSettings) {
        googleAnalyticsEvent(context.getString(R.string.prefSettings), context.getString(R.string.textOnClick));
        final Intent intent = new Intent(context, SettingsActivity.class);
        if (openSettings) {
            // The extra is added only when requested, so SettingsActivity can tell a
            // settings-first launch from a normal one.
            intent.putExtra("OPEN_SETTINGS_KEY", true);
        }
        context.startActivity(intent);
    }

    public static void openTerms(final Context activity, Activity activitySource) {
        new TermsDialog().showDialog(activity, true);
        googleAnalyticsEvent(activity.getString(R.string.textTermsAndConditions), activity.getString(R.string.textOnClick));
    }

    public static void openWebsite(Activity activity, String website) {
        if (activity == null)
            return;
        // Silently ignores a null activity or an empty address.
        if (TextUtils.isEmpty(website))
            return;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(website));
        activity.startActivity(browserIntent);
    }

    /**
     * Rebroadcasts the intent's extras inside this app
     */
    public static void setupIntent(Context context, Intent intent) {
        if (intent == null)
            return;
        Bundle bundle = intent.getExtras();
        if (bundle == null)
            return;
        Intent intentSend = new Intent("ON_NEW_INTENT");
        // Restricting the broadcast to this package keeps other apps from receiving the forwarded
        // extras. An intent with no extras is not forwarded at all.
        intentSend.setPackage(context.getString(R.string.package_name));
        intentSend.putExtras(bundle);
        context.sendBroadcast(intentSend);
    }

    // change image background
    public static void showListBackgroundImage(final Activity activity, int position) {
        if (activity == null)
            return;
        // Only the list and detail screens have their background changed. Other activities are
        // left unchanged.
        if (activity instanceof ItemListActivity) {
            initBackgroundPicture(activity, position);
        } else if (activity instanceof ItemDetailActivity) {
            initBackgroundPicture(activity, position);
        }
    }

    public static void showShare(Context context) {
        Links link = Links.getLink(BibleApplication.getConfig().getAllItemsList(), BibleApplication.getConfig().getSelectedPosition());
        if ( link == null) {
            return;
        }
        // Plain-text share of name, source, website and store link, for example "Name Source -
        // site - store".
        String shareTitle = link.getName() + " " + link.getSource() + " - " +
            context.getString(R.string.WEBSITE_URL) + " - " +
            context.getString(R.string.google_market_url);
        Utils.shareText(context, shareTitle);
    }

    protected void enableToolbar(boolean enableUpNavigation) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(enableUpNavigation);
            }
            // The logo is shown only on the main screen, identified by having no up navigation.
            if (!enableUpNavigation) {
                // main
                toolbar.setLogo(R.drawable.toolbar_icon);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogService.log("BaseActivity onCreate");
        this.activityVisible = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared main menu, so every subclass gets the same actions unless it
        // overrides this.
        synchronized (menu) {
            getMenuInflater().inflate(R.menu.main, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        this.activityVisible = false;
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem != null)
        {
            // Handle home icon
            if (menuItem.getItemId() == android.R.id.home)
            {
                // The toolbar's up arrow closes this screen instead of navigating through a
                // parent.
                this.finish();
                return true;
            }

            // Handle action buttons
            if (menuItem.getItemId() == R.id.action_settings) {
                BaseActivity.openSettings(this, false);
                return true;
            }

            if (menuItem.getItemId() == R.id.action_about) {
                AboutDialog.showAbout(this, this, true, null);
                googleAnalyticsEvent(getString(R.string.textAbout), getString(R.string.textOnClick));
                return true;
            }
            if (menuItem.getItemId() == R.id.action_feedback) {
                FeedbackDialog.showFeedback(this);
                googleAnalyticsEvent(getString(R.string.textFeedback), getString(R.string.textOnClick));
                return true;
            }
            if (menuItem.getItemId() == R.id.action_share) {
                // Consumed here with no action. The share_facebook and share_other items below do
                // the actual sharing.
                return true;
            }
            if (menuItem.getItemId() == R.id.action_terms) {
                openTerms(this, this);
                return true;
            }
            if (menuItem.getItemId() == R.id.share_facebook) {
                facebookShare(this);
                googleAnalyticsEvent(getString(R.string.textShare), getString(R.string.textOnClick), getString(R.string.textFacebook));
                return true;
            }
            if (menuItem.getItemId() == R.id.share_other) {
                showShare(this);
                googleAnalyticsEvent(getString(R.string.textShare), getString(R.string.textOnClick), getString(R.string.textOther));
                return true;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        this.activityVisible = false;
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        synchronized (menu) {
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.activityVisible = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        LogService.log("BaseActivity onStart");
        // Must pair with the unregister in onStop. onMessageEvent gives this class a @Subscribe
        // method, which EventBus requires before it allows registration.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        this.activityVisible = false;
        super.onStop();
    }

    public static void googleAnalyticsEvent(String itemCategory, String itemName, String brand) {
        final Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemCategory);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        // Null or empty brands are logged as a fixed placeholder, so every event carries a brand
        // value.
        if (TextUtils.isEmpty(brand)) {
            params.putString(FirebaseAnalytics.Param.ITEM_BRAND, "EMPTY_BRAND_LABEL");
        } else {
            params.putString(FirebaseAnalytics.Param.ITEM_BRAND, brand);
        }
        // Each call logs a SELECT_CONTENT event with category, name and brand as item parameters.
        BibleApplication.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    /**
     * Overload for callers that supply their own ImageView instead of looking up R.id.imageView.
     */
    public static void initBackgroundPicture(Context activity, ImageView imageView, int position) {
        loadBackground(activity, imageView, getPhotoUri(position));
    }
}
