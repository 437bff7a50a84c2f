/*
 * Shows the main quote list. Depending on AppSettings.isTablet, it either hosts the detail pager
 * beside the list or launches ItemDetailActivity for the chosen item. The launch intent and every
 * later intent go through setupIntent from BaseActivity, and each onStart asks QuotesUpdater for
 * data. The rest of the class manages two NotificationView banners in the content view. Banner 105
 * offers to open settings through BaseActivity.openSettings. Banner 107 asks for the notification
 * permission or for a blocked channel to be turned back on. Both are re-checked on every onResume,
 * so changes made in system settings show up as soon as the user returns.
 */
package ro.velsatra.dailybibleapp.ui.activity;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.request.ForwardScope;

import java.util.List;

import ro.velsatra.dailybibleapp.R;
import ro.velsatra.dailybibleapp.application.AppSettings;
import ro.velsatra.dailybibleapp.application.BibleApplication;
import ro.velsatra.dailybibleapp.objects.NotificationDetail;
import ro.velsatra.dailybibleapp.objects.NotificationDetailList;
import ro.velsatra.dailybibleapp.ui.dialog.AboutDialog;
import ro.velsatra.dailybibleapp.ui.dialog.NewsletterDialog;
import ro.velsatra.dailybibleapp.ui.fragments.ItemDetailPagerFragment;
import ro.velsatra.dailybibleapp.ui.fragments.ItemListFragment;
import ro.velsatra.dailybibleapp.ui.widgets.NotificationView;
import ro.velsatra.dailybibleapp.utils.BundleUtils;
import ro.velsatra.dailybibleapp.utils.LogService;
import ro.velsatra.dailybibleapp.utils.NotificationUtils;
import ro.velsatra.dailybibleapp.utils.QuotesUpdater;
import ro.velsatra.dailybibleapp.utils.SharedPrefUtils;

/**
 * An activity representing a list of items. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link ItemDetailActivity} representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side.
 * <p>
 * The list of items is a
 * {@link ItemListFragment} and the item details
 * (if present) is a {@link ItemDetailPagerFragment}.
 * <p>
 * This activity also implements the required
 * {@link ItemListFragment.Callbacks} interface
 * to listen for item selections.
 */
public class ItemListActivity
        extends BaseActivity
        implements ItemListFragment.Callbacks {

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogService.log("ItemListActivity onCreate");

        // The launch intent goes through the same handler as intents delivered later, and it runs
        // before setContentView, so setupIntent sees it before the layout is inflated.
        onNewIntent(getIntent());

        setContentView(R.layout.activity_item_list);
        enableToolbar(false);

        // Only a layout with item_detail_container leads here, and then the list fragment is told
        // to keep the tapped row activated.
        if (findViewById(R.id.item_detail_container) != null) {
            // If the detail container view is present, then the
            // activity should be in two-pane mode.
            ((ItemListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.item_list))
                    .setActivateOnItemClick(true);
        }

        // This listener fires only when AboutDialog actually shows its dialog and it is dismissed.
        // Showing that dialog stores its don't-show-again flag, so from the launch path this
        // normally happens once.
        DialogInterface.OnDismissListener onDismissListener = dialog -> {
            LogService.log("ABOUT_DIALOG", "dialog-dismiss-from-applaunch");
            googleAnalyticsEvent("ABOUT_DIALOG", "dialog-dismiss-from-applaunch");

            // On Android 13 and later, a missing POST_NOTIFICATIONS grant leads to at most one
            // automatic request from this path. The NOTIFICATION_FIRST_LAUNCH_SHARED_KEY flag is
            // saved right after the request is started, so a later denial does not trigger it
            // again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !checkIsRuntimeNotificationGranted()) {
                View view = findViewById(android.R.id.content);
                if (view != null) {
                    // Posting to the content view defers the request until the view's message
                    // queue runs, after the dismissal has finished.
                    view.post(() -> {
                        if (!SharedPrefUtils.getBoolean("NOTIFICATION_FIRST_LAUNCH_SHARED_KEY")) {
                            enableNotificationChannel(view);
                            SharedPrefUtils.saveBoolean("NOTIFICATION_FIRST_LAUNCH_SHARED_KEY", true);
                        }
                    });
                }
            }
        };
        NewsletterDialog.appLaunched(this);
        // The same activity is passed as both activity and context; AboutDialog returns without
        // showing anything once its stored flag is true.
        AboutDialog.appLaunched(this, this, onDismissListener);
    }

    /**
     * Callback method from {@link ItemListFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(int id) {
        // The position is stored in the shared config before either branch runs, so it is recorded
        // on phones and tablets alike.
        BibleApplication.getConfig().setSelectedPosition(id);

        // The branch is chosen by AppSettings.isTablet, not by whether onCreate found
        // item_detail_container.
        if (AppSettings.isTablet()) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment, using the
            // fragment transaction.
            Bundle arguments = new Bundle();
            // Both branches pass the id under the key "item_id".
            arguments.putInt("item_id", id);
            Fragment fragment = new ItemDetailPagerFragment();
            fragment.setArguments(arguments);
            // commitAllowingStateLoss lets the swap happen even after onSaveInstanceState has run,
            // at the cost that the new fragment may not be restored if the activity is recreated.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.item_detail_container, fragment)
                    .commitAllowingStateLoss();

        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected item ID.

            LogService.log("ItemListActivity OPEN_QUOTE_DATE_KEY onItemSelected starting activity with id = " + id);


            Intent detailIntent = new Intent(this, ItemDetailActivity.class);
            detailIntent.putExtra("item_id", id);


            startActivity(detailIntent);
        }
    }

    /**
     * Logs the OPEN_QUOTE_DATE_KEY extra, if any, and hands the intent to setupIntent. onCreate
     * also calls this with the launch intent, so super.onNewIntent runs for that one as well.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        LogService.log("ItemListActivity OPEN_QUOTE_DATE_KEY onNewIntent from intent = " + BundleUtils.getFromBundle(newIntent, String.class, ItemListFragment.OPEN_QUOTE_DATE_KEY));

        setupIntent(this, newIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reapplies the background and re-evaluates both banners.
        initBackgroundPicture(this, 0);
        initChangeNotificationHourView(findViewById(android.R.id.content), this);
        initNotificationPermission(findViewById(android.R.id.content));
    }

    /**
     * Workaround: keeps the saved state bundle non-empty.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The entry is added before super is called, so it lands in the bundle the framework
        // saves.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onStart() {
        super.onStart();
        LogService.log("ItemListActivity onStart");
        // Runs on every onStart, including each return from another activity such as the detail
        // screen or system settings.
        QuotesUpdater.getData();
    }

    /**
     * Returns the system NotificationManager, which is used here only for channel lookups.
     */
    private NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A null view or context returns silently, for example when the content view was not found.
     */
    private void initChangeNotificationHourView(final View view, final Context context) {
        if (view == null) {
            return;
        }
        if (context == null) {
            return;
        }
        // The banner state is restored under id 105. If nothing is stored, a default is built with
        // the change-hour text, an open-settings button and an understand button, and 10 is passed
        // to setShownAllowed. The default is saved in shared preferences only.
        NotificationDetail notificationDetail = NotificationDetailList.restore(context, 105);
        if (notificationDetail == null) {
            String content = context.getString(R.string.textChangeNotificationHour);
            String ok = context.getString(R.string.textOpenSettingsScreen);
            String neutral = context.getString(R.string.textUnderstand);
            notificationDetail = new NotificationDetail(content);
            notificationDetail.setUniqueId(105);
            notificationDetail.setYes(ok);
            notificationDetail.setNo(neutral);
            notificationDetail.setShownAllowed(10);
            notificationDetail.setSaveSharedOnly(true);
        }

        // When isShowAllowed reports false, the banner is skipped entirely. Of the listener
        // callbacks, only onOk does anything.
        if (!notificationDetail.isShowAllowed()) {
            return;
        }

        NotificationView.showNotificationView(context, view, notificationDetail, R.color.theme_color_light, new NotificationView.NotificationDetailListener() {
            @Override
            public void onAny() {

            }

            @Override
            public void onOk() {
                BaseActivity.openSettings(context, true);
            }

            @Override
            public void onNeutral() {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onShown() {

            }
        });
    }

    /**
     * Chooses the wording for banner 107. On Android 13 and later, a missing permission gets the
     * request text (false), while a granted permission with a blocked channel gets the manual text
     * (true). Below 13 there is no runtime permission, so app notifications being off, or the
     * channel being blocked, both get the manual text. When nothing is wrong, this method shows
     * nothing.
     */
    private void initNotificationPermission(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!checkIsRuntimeNotificationGranted()) {
                initNotificationView(view, false);
            } else if (isNotificationChannelDisabled(view.getContext())) {
                initNotificationView(view, true);
            }
        } else {
            if (!NotificationManagerCompat.from(this).areNotificationsEnabled() || isNotificationChannelDisabled(view.getContext())) {
                initNotificationView(view, true);
            }
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33 on, and every caller checks
     * SDK_INT before calling this.
     */
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private boolean checkIsRuntimeNotificationGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A channel that does not exist yet counts as enabled. Only IMPORTANCE_NONE, the importance
     * the system reports for a channel the user switched off, counts as disabled.
     */
    private boolean isNotificationChannelDisabled(Context context) {
        NotificationChannel channel = getManager(context).getNotificationChannel(NotificationUtils.getNotificationChannelId());
        if (channel == null) {
            return false;
        }
        return channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * openSettingsManually only swaps the message text. The OK button always goes through
     * enableNotificationChannel, which chooses between a permission request and a settings screen.
     */
    private void initNotificationView(View view, boolean openSettingsManually) {
        String neutral = getString(R.string.textNotificationPermission);
        NotificationView.showNotificationView(this, view, 107, openSettingsManually ? getString(R.string.textNotificationPermissionManually) : neutral, getString(R.string.textNotificationPermissionActivate), null, null, R.color.redishh, new NotificationView.NotificationDetailListener() {
            @Override
            public void onAny() {

            }

            @Override
            public void onOk() {
                enableNotificationChannel(view);
            }

            @Override
            public void onNeutral() {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onShown() {

            }
        });
    }

    /**
     * On Android 13 and later without the grant, PermissionX requests POST_NOTIFICATIONS. If the
     * user has denied it so that it can no longer be asked, onForwardToSettings shows a dialog
     * that leads to settings instead. Only a full grant shows the success toast and removes banner
     * 107, the same id initNotificationView uses. In every other case the matching settings screen
     * opens.
     */
    private void enableNotificationChannel(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!checkIsRuntimeNotificationGranted()) {
                PermissionX.init(this).permissions(android.Manifest.permission.POST_NOTIFICATIONS).onForwardToSettings((ForwardScope scope, List<String> deniedList) -> scope.showForwardToSettingsDialog(deniedList, getString(R.string.textNotificationPermissionManually), getString(R.string.textNotificationPermissionGoToSettings), getString(R.string.textCancel))).request((allGranted, grantedList, deniedList) -> {
                    if (allGranted) {
                        Toast.makeText(this, R.string.textNotificationPermissionSuccess, Toast.LENGTH_LONG).show();
                        NotificationView.removeNotificationViewAt(view, 107);
                    }
                });
            } else {
                openChannelSettings(NotificationUtils.getNotificationChannelId());
            }
        } else {
            openChannelSettings(NotificationUtils.getNotificationChannelId());
        }
    }

    /**
     * A blocked channel opens that channel's own settings page. Otherwise the app-wide
     * notification settings open, for example when notifications are off for the whole app on
     * older versions. FLAG_ACTIVITY_NEW_TASK is added only to that second intent.
     */
    private void openChannelSettings(String channelId) {
        if (isNotificationChannelDisabled(this)) {
            Intent settings = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            settings.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            settings.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            startActivity(settings);
        } else {
            startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
        }
    }

}
