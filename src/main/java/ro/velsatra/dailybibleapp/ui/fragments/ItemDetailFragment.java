/*
 * Shows one item's details. onCreate reads the item's list position from a bundle. onCreateView
 * inflates the layout, sets a background picture on phones and fills in the item view. A
 * MessageEvent rebuilds the item view in place. The position is the only state kept across
 * recreation: it is saved under "item_id" and read back under the same key.
 */
package ro.velsatra.dailybibleapp.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.velsatra.dailybibleapp.R;
import ro.velsatra.dailybibleapp.application.AppSettings;
import ro.velsatra.dailybibleapp.application.BibleApplication;
import ro.velsatra.dailybibleapp.objects.Links;
import ro.velsatra.dailybibleapp.objects.MessageEvent;
import ro.velsatra.dailybibleapp.ui.activity.BaseActivity;
import ro.velsatra.dailybibleapp.ui.widgets.BillingFlow;
import ro.velsatra.dailybibleapp.utils.BundleUtils;
import ro.velsatra.dailybibleapp.utils.LogService;
import ro.velsatra.dailybibleapp.utils.Utils;

public class ItemDetailFragment extends BaseFragment {
    
    /**
     * The item shown most recently; every init call replaces it.
     */
    private Links mItem;

    /**
     * Index into the app-wide item list, also used to pick the background picture; it stays 0
     * until the bundle supplies a value.
     */
    private int position;

    /**
     * Builds the item view for the current position, and returns without change when there is no
     * view yet, as when an event arrives before onCreateView or after the view is gone.
     */
    private void init(View rootView, LayoutInflater inflater) {
        if (rootView == null) {
            return;
        }

        if (inflater == null) {
            return;
        }

        // A null result skips the item view, but the list background set at the end of this method
        // is still updated.
        mItem = Links.getLink(BibleApplication.getConfig().getAllItemsList(), position);

        if (mItem != null) {
            LinearLayout layout = rootView.findViewById(R.id.detailRootView);
            // The view is inflated without a parent and attached to detailRootView afterwards, so
            // that layout decides where it sits. A repeat init replaces the earlier item view.
            layout.removeAllViews();
            View itemView = inflater.inflate(R.layout.fragment_detail_item, null);

            // Each field is set only when its value is non-empty, so empty fields keep the text
            // from the layout.
            if (!TextUtils.isEmpty(mItem.getName())) {
                ((TextView) itemView.findViewById(R.id.quoteName)).setText(mItem.getName());
            }

            // getDate only decides whether the line is filled; the text shown is built from day,
            // month and the current year, so day 5 and month 3 give "5/3/" followed by the year.
            if (!TextUtils.isEmpty(mItem.getDate())) {
                ((TextView) itemView.findViewById(R.id.quoteDate)).setText(mItem.getDateDay() + "/" + mItem.getDateMonth() + "/" + Utils.getCurrentYear());
            }

            if (!TextUtils.isEmpty(mItem.getSource())) {
                ((TextView) itemView.findViewById(R.id.quoteSource)).setText(mItem.getSource());
            }

            layout.addView(itemView);

            BillingFlow.isLimitedUser();
        }

        BaseActivity.showListBackgroundImage(getActivity(), position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lambda reads position from the bundle it is handed; this must run before
        // onCreateView, which uses position for both the picture and the item.
        BundleUtils.loadFromBundle(getActivity(), this, savedInstanceState, (arguments) -> {
            position = arguments.getInt("item_id");
            LogService.log("ItemDetailFragment OPEN_QUOTE_DATE_KEY extracting ARG_ITEM_ID position = " + position);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);

        ImageView imageView = rootView.findViewById(R.id.imageViewDetail);

        // The detail image is made visible only on phones; on tablets it keeps the visibility set
        // in the layout.
        if (!AppSettings.isTablet()) {
            imageView.setVisibility(View.VISIBLE);
            BaseActivity.initBackgroundPicture(getContext(), imageView, position);
        }

        init(rootView, inflater);

        BaseActivity.enableAds(getActivity(), rootView.findViewById(R.id.rootView));

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // The inflater comes from the current context because getView may be null, in which case
        // init returns without change.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        init(getView(), inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same key the load lambda reads, so a recreated fragment reopens the same item.
        outState.putInt("item_id", position);
        super.onSaveInstanceState(outState);
    }
}
