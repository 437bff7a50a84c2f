/*
 * Hosts a ViewPager2 of item pages with banner prompts over it. The pager opens at the selected
 * position held in the app config and writes each newly selected page back there, so the position
 * survives rebuilds and is shared with anything else reading the config. After the pager,
 * onCreateView adds an app rater banner for paid users, a newsletter prompt, one banner per
 * allowed server notification and the payment view. The BillingFlow is initialised in onCreate and
 * destroyed in onDestroy, around the views that use it. A MessageEvent rebuilds only the pager.
 */
package ro.velsatra.dailybibleapp.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.velsatra.dailybibleapp.R;
import ro.velsatra.dailybibleapp.adapters.ScreenSlidePagerAdapter;
import ro.velsatra.dailybibleapp.application.AppSettings;
import ro.velsatra.dailybibleapp.application.BibleApplication;
import ro.velsatra.dailybibleapp.objects.MessageEvent;
import ro.velsatra.dailybibleapp.objects.NotificationDetail;
import ro.velsatra.dailybibleapp.ui.activity.BaseActivity;
import ro.velsatra.dailybibleapp.ui.dialog.FeedbackDialog;
import ro.velsatra.dailybibleapp.ui.dialog.NewsletterDialog;
import ro.velsatra.dailybibleapp.ui.dialog.RateusDialog;
import ro.velsatra.dailybibleapp.ui.widgets.BillingFlow;
import ro.velsatra.dailybibleapp.ui.widgets.NotificationView;
import ro.velsatra.dailybibleapp.utils.AppRaterItem;
import ro.velsatra.dailybibleapp.utils.ListUtils;
import ro.velsatra.dailybibleapp.utils.Utils;

public class ItemDetailPagerFragment extends BaseFragment {

    private ViewPager2 mPager;
    private ScreenSlidePagerAdapter pagerAdapter;
    /**
     * Kept so a later initViewPager can unregister it before registering a new one.
     */
    private ViewPager2.OnPageChangeCallback pageChangeCallback;

    private final BillingFlow billingFlow = new BillingFlow();

    /**
     * Stored so onMessageEvent can rebuild the pager outside onCreateView.
     */
    private View rootView;

    /**
     * Banner with id 100: onAny turns off future showings, onOk opens the rating dialog and
     * onCancel opens the feedback dialog.
     */
    private void initAppRaterView(View rootView, Context context) {
        if (isDoNotShowAppRater()) {
            return;
        }

        NotificationView.showNotificationView(getContext(), rootView, 100, context.getString(R.string.textDoYouLikeApp), context.getString(R.string.textYes), context.getString(R.string.textNo), null, R.color.DeepPink, new NotificationView.NotificationDetailListener() {
            @Override
            public void onAny() {
                AppRaterItem.setShowAgain(context, false);
            }

            @Override
            public void onCancel() {
                FeedbackDialog.showFeedback(context);
            }

            @Override
            public void onNeutral() {

            }

            @Override
            public void onOk() {
                RateusDialog.showRateDialog(context);
            }

            @Override
            public void onShown() {

            }
        });
    }

    /**
     * Banner with id 101: onAny marks the newsletter item as not to be shown again, and onOk opens
     * the newsletter dialog.
     */
    private void initNewsletterView(View rootView, Context context) {
        if (isDoNotShowNewsletter()) {
            return;
        }

        NotificationView.showNotificationView(getContext(), rootView, 101, context.getString(R.string.textDoYouWantToSubscribe), context.getString(R.string.textYes), context.getString(R.string.textNo), null, R.color.OrangeRed, new NotificationView.NotificationDetailListener() {
            @Override
            public void onAny() {
                NewsletterDialog.doNotShowAgainItem(context);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onNeutral() {

            }

            @Override
            public void onOk() {
                NewsletterDialog.showNewsletterDialog(context, false, true);
            }

            @Override
            public void onShown() {

            }
        });
    }

    private void initNotificationViews(View rootView, Context context) {
        if (rootView == null) {
            return;
        }

        if (context == null) {
            return;
        }

        // The rater is posted to the view's queue, so it runs after the newsletter and
        // notification banners below, which are added directly; the payment view is posted after
        // it, so it runs after the rater.
        if (BibleApplication.getConfig().isPaidUser()) {
            rootView.post(() -> initAppRaterView(rootView, context));
        }

        initNewsletterView(rootView, context);

        showNotificationDetail(rootView, context);

        rootView.post(() -> billingFlow.initPaymentView(rootView, context, getActivity()));
    }

    private void initViewPager(View rootView) {

        // Instantiate a ViewPager2 and a PagerAdapter.
        mPager = rootView.findViewById(R.id.pager);
        // A repeat init on the same pager replaces the callback that the earlier one registered.
        if (pageChangeCallback != null)
            mPager.unregisterOnPageChangeCallback(pageChangeCallback);
        // A new adapter is created on each call, bound to this fragment's child fragment manager
        // and lifecycle, so this fragment owns the pages.
        pagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), getLifecycle());

        mPager.setAdapter(pagerAdapter);
        // Jumps to the stored position without animation, so a stored 7 opens the eighth page
        // directly.
        mPager.setCurrentItem(BibleApplication.getConfig().getSelectedPosition(), false);

        // Keeps two pages alive on each side of the current one.
        mPager.setOffscreenPageLimit(2);
        pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                // Stores each selected index so a rebuild after a MessageEvent reopens the same
                // page.
                BibleApplication.getConfig().setSelectedPosition(position);
                super.onPageSelected(position);
            }
        };
        mPager.registerOnPageChangeCallback(pageChangeCallback);

        if (AppSettings.isTablet()) {
            // On tablets the listener returns true, consuming touch events delivered to the pager
            // view itself.
            mPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    /**
     * Verify if App Rater should be shown
     *
     * @return boolean
     */
    private boolean isDoNotShowAppRater() {
        // True when AppRaterItem reports that the rater should not show.
        return !AppRaterItem.showAppRaterItem(BibleApplication.getContext());
    }

    /**
     * Verify if Newsletter should be shown
     *
     * @return boolean
     */
    private boolean isDoNotShowNewsletter() {
        Context context = BibleApplication.getContext();

        // The newsletter prompt is suppressed if any of these holds: isDoNotShowAgain is false,
        // the item flag is set, the email is already subscribed, or there is no connection.
        return !NewsletterDialog.isDoNotShowAgain(context)
                || NewsletterDialog.isDoNotShowAgainItem(context)
                || NewsletterDialog.isSharedEmailSubscribed(context)
                || !Utils.isInternetConnection(context, false);
    }

    private void showNotificationDetail(View rootView, Context context) {
        // Offline means no notification banners, since each one's action opens a link.
        if (!Utils.isInternetConnection(context, false)) {
            return;
        }

        ArrayList<NotificationDetail> notificationDetails = BibleApplication.getConfig().getNotifications();
        // A null or empty list, as judged by ListUtils, shows nothing.
        if (ListUtils.checkListEmpty(notificationDetails)) {
            return;
        }

        for (NotificationDetail notificationDetail : notificationDetails) {
            if (notificationDetail == null) {
                continue;
            }

            if (!notificationDetail.isShowAllowed()) {
                continue;
            }

            // The enhanced-for variable is new on each pass, so each listener opens the link of
            // its own notification.
            NotificationView.showNotificationView(getContext(), rootView, notificationDetail, R.color.DarkViolet, new NotificationView.NotificationDetailListener() {
                @Override
                public void onAny() {

                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onNeutral() {

                }

                @Override
                public void onOk() {
                    BaseActivity.openWebsite(getActivity(), notificationDetail.getLink());
                }

                @Override
                public void onShown() {

                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onCreateView, which posts billingFlow.initPaymentView.
        billingFlow.init(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_detail_pager, container, false);

        initViewPager(rootView);

        initNotificationViews(rootView, getContext());

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Released before super.onDestroy, pairing with the init in onCreate.
        billingFlow.destroy();
        super.onDestroy();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Rebuilds the pager with a new adapter at the stored position; the banners are not added
        // again.
        initViewPager(rootView);
    }
}
