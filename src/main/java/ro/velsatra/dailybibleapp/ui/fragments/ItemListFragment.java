/*
 * Shows the full item list from the shared application config in a ListView, filtered through a
 * toolbar SearchView, and reports clicks to the host activity as indexes into the unfiltered list.
 * onCreate registers a receiver for "ON_NEW_INTENT" and reads the bundle. A date under
 * OPEN_QUOTE_DATE_KEY is held in openQuoteDate until onInitUI runs. onInitUI runs on view
 * creation, on resume, on new intents and on message events; it rebuilds the adapter, restores the
 * scroll position and may open a detail item. The config's scroll position is shared state: onStop
 * and filtered clicks write it, and showAdapter reads it.
 */
package ro.velsatra.dailybibleapp.ui.fragments;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.velsatra.dailybibleapp.R;
import ro.velsatra.dailybibleapp.adapters.ItemListAdapter;
import ro.velsatra.dailybibleapp.application.AppSettings;
import ro.velsatra.dailybibleapp.application.BibleApplication;
import ro.velsatra.dailybibleapp.objects.Links;
import ro.velsatra.dailybibleapp.objects.MessageEvent;
import ro.velsatra.dailybibleapp.ui.activity.BaseActivity;
import ro.velsatra.dailybibleapp.ui.activity.ItemListActivity;
import ro.velsatra.dailybibleapp.ui.widgets.BillingFlow;
import ro.velsatra.dailybibleapp.utils.BundleUtils;
import ro.velsatra.dailybibleapp.utils.ListUtils;
import ro.velsatra.dailybibleapp.utils.LogService;
import ro.velsatra.dailybibleapp.utils.Utils;

/**
 * Both query change and query submit re-filter the list through filterBy.
 */
public class ItemListFragment extends BaseListFragment implements SearchView.OnQueryTextListener {

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * Forwards each "ON_NEW_INTENT" broadcast to onNewIntent, so extras such as
     * OPEN_QUOTE_DATE_KEY reach the fragment while it exists; registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver newIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNewIntent(intent);
        }
    };
    public static String OPEN_QUOTE_DATE_KEY = "OPEN_QUOTE_DATE_KEY";
    /**
     * onSaveInstanceState sets this key so that onActivityStarted can tell a restored state, such
     * as after rotation, from a fresh start.
     */
    public static String ROTATION_KEY = "ROTATION_KEY";

    private ItemListAdapter adapter;
    private MenuItem searchMenuItem;
    /**
     * Set once fixTitleCropped's check has fired; initSearchableView then reapplies hideSearchIcon
     * to each menu item it finds in a newly created menu.
     */
    private boolean hideSearchIconFix = false;
    /**
     * Date taken from a bundle; when non-null, the next openDetail() forces the matching item
     * open, after which it is cleared.
     */
    private String openQuoteDate;
    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        void onItemSelected(int position);
    }

    public ItemListFragment() {
        // Without this, the framework would not call onCreateOptionsMenu or onPrepareOptionsMenu,
        // and the search view would never be set up.
        setHasOptionsMenu(true);
    }

    /**
     * Collapses the search action view and clears its query only while it is shown; any exception
     * is printed rather than thrown, because onStop calls this.
     */
    private void closeSearchView() {
        try {
            if (searchMenuItem == null) return;
            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            if (searchView == null) return;
            if (searchView.isShown()) {
                MenuItemCompat.collapseActionView(searchMenuItem);
                searchView.setQuery("", false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each guard returns silently, because the list, the view or the adapter may not exist yet
     * during setup.
     */
    private void filterBy(String filterKey) {
        if(BibleApplication.getConfig().getAllItemsList() == null) return;
        if(getListView() == null) return;
        if(adapter == null) return;

        getListView().setTextFilterEnabled(true);
        // Resets the adapter to the full list first, so each query filters all items rather than
        // the result of the previous query.
        adapter.setListItems(BibleApplication.getConfig().getAllItemsList());

        // A null key comes from collapsing the search view; both branches pass a string, so the
        // filter never receives null.
        if (!TextUtils.isEmpty(filterKey)) {
            adapter.getFilter().filter(filterKey);
        } else {
            adapter.getFilter().filter("");
        }
    }

    private void hideSearchIcon() {
        if(searchMenuItem != null) {
            // With neither SHOW_AS_ACTION_ALWAYS nor IF_ROOM set, the item is no longer shown as
            // an action icon; it moves to the overflow menu with its title.
            searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
    }

    /**
     * Wires the search menu item: it applies the cropped-title check, then sets the hint and
     * searchable info, a custom cursor and the query listener, and finally the expand and collapse
     * handling.
     */
    private void initSearchableView(Context ctx, Activity activity, Menu menu, String hint, SearchView.OnQueryTextListener onQueryTextListener) {
        if (ctx == null) return;
        if (activity == null) return;
        if (menu == null) return;
        if (TextUtils.isEmpty(hint)) return;
        if (onQueryTextListener == null) return;

        searchMenuItem = menu.findItem(R.id.action_search);
        if (searchMenuItem == null) return;

        fixTitleCropped(getActivity());
        // Covers a menu rebuilt after the check already fired, since the new item starts with its
        // default show-as-action flags.
        if(hideSearchIconFix){
           hideSearchIcon();
        }

        final SearchManager searchManager = (SearchManager) ctx.getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        if (searchView == null) return;
        if (!TextUtils.isEmpty(hint))
            searchView.setQueryHint(hint);
        // Links the view to the searchable configuration declared for the host activity's
        // component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
        searchView.setSubmitButtonEnabled(false);
        // Get the AutoCompleteTextView inside SearchView
        AutoCompleteTextView et = searchView.findViewById(R.id.search_src_text);
        try {
            // Sets the cursor drawable through a private TextView field; if reflection fails, the
            // error is only logged and the default cursor stays.
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(et, R.drawable.search_cursor_color );
        } catch (Exception e) {
            LogService.error(e);
        }

        searchView.setOnQueryTextListener(onQueryTextListener);
        // Expanding hides the share item. Collapsing shows it again, restores the unfiltered list
        // and invalidates the options menu so it is rebuilt.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                showShareActionItem(menu, true);
                filterBy(null);
                updateMenuItems();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                showShareActionItem(menu, false);
                return true;
            }
        });
    }

    /**
     * No-op callbacks used before attach and after detach, so onListItemClick never calls into a
     * detached activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(int id) {
        }
    };


    /**
     * On tablets, sets the auto-open flag on a fresh start (a null bundle) or when the bundle
     * lacks ROTATION_KEY. After a rotation, the key is present, so the flag is not set and the
     * detail is not reopened. Removing the key keeps the same bundle from counting as a rotation
     * twice.
     */
    private void onActivityStarted(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            if (AppSettings.isTablet()) {
                BibleApplication.getConfig().setAutoOpenDetail(true);
            }
            return;
        }
        boolean hasExtra = false;
        if (savedInstanceState.containsKey(ROTATION_KEY)) {
            savedInstanceState.remove(ROTATION_KEY);
            hasExtra = true;
        }
        if (!hasExtra) {
            if (AppSettings.isTablet()) {
                BibleApplication.getConfig().setAutoOpenDetail(true);
            }
        }
    }

    private void onInitUI() {
        // The adapter is set up before openDetail, so the list is filled when an item is selected.
        showAdapter();
        BaseActivity.showListBackgroundImage(getActivity(),0);
        openDetail();
    }

    private void openDetail() {
        // A pending date forces the matching index open whatever the auto-open flag says;
        // otherwise position 0 opens only if the flag is set.
        if (openQuoteDate != null) {
            int position = Links.getIndexPos(BibleApplication.getConfig().getAllItemsList(), openQuoteDate);
            LogService.log("ItemListFragment OPEN_QUOTE_DATE_KEY openDetail openQuoteDate = " + openQuoteDate);
            LogService.log("ItemListFragment OPEN_QUOTE_DATE_KEY openDetail indexPos = " + position);
            openDetail(true, position);
        } else {
            openDetail(false, 0);
        }
    }

    private void setActivatedPosition(int position) {
        // INVALID_POSITION unchecks the row that was previously activated.
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }
        mActivatedPosition = position;
    }

    private void showAdapter() {
        if(BibleApplication.getConfig().getAllItemsList() == null) return;
        // Reuses an existing adapter and swaps its items, instead of creating a new one on each
        // onInitUI.
        if (adapter == null)
            adapter = new ItemListAdapter(getActivity(), R.layout.fragment_list_item, BibleApplication.getConfig().getAllItemsList());
        else {
            adapter.setListItems(BibleApplication.getConfig().getAllItemsList());
            adapter.notifyDataSetChanged();
        }
        setListAdapter(adapter);
        setEmptyText(BibleApplication.getContext().getString(R.string.textNoQuotesToShow));
        getListView().setDivider(getResources().getDrawable(android.R.color.transparent));
        // The stored value is one less than the wanted row. A click on full-list index 10 stores
        // 9, and this selects 10; a stored first visible row of 3 selects row 4.
        if (BibleApplication.getConfig().getScrollbarListPosition() > 0) {
            getListView().setSelection(BibleApplication.getConfig().getScrollbarListPosition() + 1);
        } else {
            getListView().setSelection(0);
        }

    }

    /**
     * Requires the menu to contain action_share, since the found item is used without a null
     * check.
     */
    private void showShareActionItem(Menu menu, final boolean show) {
        if (menu == null) return;
        MenuItem shareMenuItem = menu.findItem(R.id.action_share);
        shareMenuItem.setVisible(show);
    }

    /**
     * Reads the date, logs it and sends an analytics event. It then stores null under the key, so
     * a later pass over the same bundle sets openQuoteDate to null rather than reopening that
     * date. It always ends with the fresh-start and rotation logic.
     */
    private void updateFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(OPEN_QUOTE_DATE_KEY)) {
            openQuoteDate = savedInstanceState.getString(OPEN_QUOTE_DATE_KEY);
            LogService.log("ItemListFragment extracted OPEN_QUOTE_DATE_KEY openQuoteDate = " + openQuoteDate);
            BaseActivity.googleAnalyticsEvent("OPEN_QUOTE_DATE_KEY", "notification-opened-for-date-" + openQuoteDate);
            savedInstanceState.putString(OPEN_QUOTE_DATE_KEY,null);
        }
        onActivityStarted(savedInstanceState);
    }

    /**
     * When the toolbar check in Utils calls onTrue, this hides the search icon and records the
     * flag for later menu rebuilds.
     */
    public void fixTitleCropped(Activity activity) {
        Utils.stupidToolbarTitleChecker(activity, new Utils.Callback() {
            @Override
            public void onTrue() {
                hideSearchIcon();
                hideSearchIconFix = true;
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement Callbacks, because clicks and openDetail report positions to it.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
        fixTitleCropped(getActivity());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so new intents are received for the whole
        // life of the fragment.
        getActivity().registerReceiver(newIntentReceiver, new IntentFilter("ON_NEW_INTENT"));
        if(!BundleUtils.loadFromBundle(getActivity(), this, savedInstanceState, new BundleUtils.BundleListener() {
            @Override
            public void loadFromBundleInternal(Bundle bundle) {
                updateFromBundle(bundle);
            }
        })) {
            updateFromBundle(null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        String searchQ = BibleApplication.getContext().getString(R.string.action_search);
        initSearchableView(getContext(), getActivity(), menu, searchQ, this);
    }

    @Override
    public void onDestroy() {
        // Unregistering errors are printed, not thrown; the receiver is then dropped.
        try {
            getActivity().unregisterReceiver(newIntentReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        newIntentReceiver = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // With an active filter, the clicked row is mapped back to its full-list index by date. If
        // filtered row 0 is full-list item 10, the callback gets 10 and the scroll position is
        // stored as 9; a position outside the filtered list is passed on unchanged.
        if(adapter!=null && !TextUtils.isEmpty(adapter.getFilterByString())) {
            if(ListUtils.checkListValidPosition(adapter.getListItemsFiltered(), position)) {
                Links item = adapter.getListItemsFiltered().get(position);
                position = Links.getIndexPos(BibleApplication.getConfig().getAllItemsList(), item.getDate());
                BibleApplication.getConfig().setScrollbarListPosition(position - 1);
            }
        }

        mCallbacks.onItemSelected(position);
    }

    /**
     * EventBus delivers every MessageEvent on the main thread, where it rebuilds the list UI.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onMessageEvent(MessageEvent event) {
        onInitUI();
    }

    /**
     * A null intent skips the bundle step, but the UI is still refreshed.
     */
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            LogService.log("ItemListFragment OPEN_QUOTE_DATE_KEY onNewIntent");
            updateFromBundle(intent.getExtras());
        }
        onInitUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) return super.onOptionsItemSelected(null);
        int id = item.getItemId();
        switch (id) {
            // Consumes the search item, since expanding is handled by its action view.
            case (R.id.action_search):
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_search).setVisible(true);
        // For limited users, a tap on search collapses the view and shows a toast instead of
        // opening search; returning true consumes the click.
        menu.findItem(R.id.action_search).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item){
                if(BillingFlow.isLimitedUser()) {
                    item.collapseActionView();
                    Toast.makeText(getContext(), getString(R.string.textFeatureLimitedPaid), Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        filterBy(newText);
        // Returning false leaves the SearchView's default handling of the query in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        filterBy(query);
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        onInitUI();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Marks the saved state so onActivityStarted treats the restore as a rotation; the
        // activated row is saved only when valid and is read back in onViewCreated.
        outState.putBoolean(ROTATION_KEY, true);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt("activated_position", mActivatedPosition);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        // The scroll position is saved only when no filter is active, because filtered row numbers
        // do not match full-list indexes.
        if(adapter ==null || TextUtils.isEmpty(adapter.getFilterByString())) {
            BibleApplication.getConfig().setScrollbarListPosition(getListView().getFirstVisiblePosition());
        }
        closeSearchView();
        super.onStop();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The activated row is restored before onInitUI rebuilds the list and may open a detail
        // item.
        if (savedInstanceState != null && savedInstanceState.containsKey("activated_position")) {
            setActivatedPosition(savedInstanceState.getInt("activated_position"));
        }
        onInitUI();
    }
    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    /**
     * The activity is captured at call time, and invalidateOptionsMenu is posted to the current
     * thread's looper, so it runs after the current callback, such as a collapse, returns.
     */
    public void updateMenuItems() {
        final Activity activity = getActivity();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    activity.invalidateOptionsMenu();
                }
            }
        });
    }

    private void openDetail(boolean ignoreAutoOpenDetail, int position) {
        LogService.log("ItemListFragment OPEN_QUOTE_DATE_KEY openDetail ignoreAutoOpenDetail = " + ignoreAutoOpenDetail + " and indexPos = " + position);
        // Proceeds when auto-open is set or forced, and only if the full list is non-empty; with
        // an empty list, openQuoteDate is kept for a later call.
        if ((BibleApplication.getConfig().isAutoOpenDetail() || ignoreAutoOpenDetail) && !ListUtils.checkListEmpty(BibleApplication.getConfig().getAllItemsList())) {
            FragmentActivity act = getActivity();
            if (act instanceof ItemListActivity) {
                ((ItemListActivity) act).onItemSelected(position);
            }
            // Clearing the flag and the date makes each auto-open or requested date open only
            // once.
            BibleApplication.getConfig().setAutoOpenDetail(false);
            openQuoteDate = null;
        }

    }


}
