/*
 * Exercises the list screen end to end under Robolectric. Each test starts the list activity
 * through TestSupport, acts through the toolbar menu, list rows or dialogs, and checks the intents
 * started, the rows shown or the dialogs' state. The search test checks that filtering ignores
 * case and diacritics, and that a click on a filtered row still reports the quote's index in the
 * whole list. The detail test checks that the pager opens at the clicked quote and records the
 * current page in the config.
 */
package ro.velsatra.dailybibleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ro.velsatra.dailybibleapp.application.BibleApplication;
import ro.velsatra.dailybibleapp.objects.Links;
import ro.velsatra.dailybibleapp.ui.activity.ItemDetailActivity;
import ro.velsatra.dailybibleapp.ui.activity.ItemListActivity;
import ro.velsatra.dailybibleapp.ui.dialog.TermsDialog;
import ro.velsatra.dailybibleapp.ui.fragments.ItemDetailPagerFragment;

/**
 * Search, detail, About, terms and share: from the list screen and its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.newProcess();
    }

    /**
     * Reads the rows through the adapter's getCount and getItem, which give the current search
     * result rather than the whole list.
     */
    private static List<Links> shown(ListView list) {
        List<Links> items = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            items.add((Links) list.getAdapter().getItem(i));
        return items;
    }

    @Test
    public void searchFiltersIgnoringCaseAndDiacriticsAndMapsClicksBack() {
        ItemListActivity activity = TestSupport.startList();
        ListView list = activity.findViewById(android.R.id.list);
        List<Links> all = BibleApplication.getConfig().getAllItemsList();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        MenuItem search = menu.findItem(R.id.action_search);
        assertTrue(search.isVisible());
        menu.performIdentifierAction(R.id.action_search, 0);
        // The search item is visible, and it expands into its SearchView when triggered.
        assertTrue(search.isActionViewExpanded());

        SearchView searchView = (SearchView) search.getActionView();
        // The uppercase query without diacritics must match, in the same order, the quotes whose
        // names contain the diacritic form; the expected list is built from the config list.
        searchView.setQuery("FERICITI", false);
        List<Links> expected = all.stream().filter(l -> l.getName().contains("Fericiți")).collect(Collectors.toList());
        // Filtering publishes its result later, so the test waits for the rows to change.
        TestSupport.waitFor(() -> shown(list).equals(expected));
        searchView.setQuery("întărește", false);
        // A query written with diacritics also works, and narrows the list to one quote.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1 && shown(list).get(0).getSource().equals("Filipeni 4:13"));

        // a click on a filtered row opens that quote's place in the whole list
        Links clicked = shown(list).get(0);
        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        // The filtered row sits at position 0, but the detail intent carries the quote's index in
        // the whole list.
        assertEquals(all.indexOf(clicked), detail.getIntExtra("item_id", -1));

        search.collapseActionView();
        // Collapsing the search clears the query and brings back every quote.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == all.size());
    }

    @Test
    public void limitedUserGetsThePaidToastInsteadOfSearch() {
        ItemListActivity activity = TestSupport.startList();
        TestSupport.makeLimitedUser();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_search, 0);
        TestSupport.waitFor(() -> true);
        // A limited user gets the paid-feature toast, and the search stays collapsed.
        assertEquals(activity.getString(R.string.textFeatureLimitedPaid), ShadowToast.getTextOfLatestToast());
        assertFalse(menu.findItem(R.id.action_search).isActionViewExpanded());
    }

    @Test
    public void rowOpensTheDetailPagerAtThatQuote() {
        ItemListActivity activity = TestSupport.startList();
        ListView list = activity.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), intent.getComponent().getClassName());

        // The detail activity is built with the intent that the row click started, so its pager
        // gets the same extras.
        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
        ViewPager2 pager = detail.findViewById(R.id.pager);
        Fragment pagerFragment = detail.getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
        // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, which by
        // default is the position, so "f2" is the third page. The wait also covers the creation of
        // that page's view.
        TestSupport.waitFor(() -> pagerFragment.getChildFragmentManager().findFragmentByTag("f2") != null
                && pagerFragment.getChildFragmentManager().findFragmentByTag("f2").getView() != null);
        assertEquals(2, pager.getCurrentItem());
        View page = pagerFragment.getChildFragmentManager().findFragmentByTag("f2").getView();
        Links quote = BibleApplication.getConfig().getAllItemsList().get(2);
        assertEquals(quote.getName(), ((TextView) page.findViewById(R.id.quoteName)).getText().toString());
        assertEquals(quote.getSource(), ((TextView) page.findViewById(R.id.quoteSource)).getText().toString());
        // The date is shown as day/month/year, built from the quote's separate date parts.
        assertEquals(quote.getDateDay() + "/" + quote.getDateMonth() + "/" + quote.getDateYear(), ((TextView) page.findViewById(R.id.quoteDate)).getText().toString());

        pager.setCurrentItem(3, false);
        // Changing the page updates the selected position kept in the config.
        assertEquals(3, BibleApplication.getConfig().getSelectedPosition());

        shadowOf(detail).clickMenuItem(android.R.id.home);
        // Up navigation finishes the detail activity.
        assertTrue(detail.isFinishing());
    }

    /**
     * The sw600dp qualifier gives the tablet layout, where the pager fragment is added to
     * item_detail_container on the list screen itself.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletShowsThePagerBesideTheList() {
        ItemListActivity activity = TestSupport.startList();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.item_detail_container) instanceof ItemDetailPagerFragment);
    }

    @Test
    public void aboutFromTheMenuOpensTheWebsite() {
        ItemListActivity activity = TestSupport.startList();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        MaterialDialog about = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The About dialog's neutral button opens the website with a view intent.
        about.getActionButton(DialogAction.NEUTRAL).performClick();
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(activity.getString(R.string.WEBSITE_URL), website.getDataString());
    }

    @Test
    public void termsShowTheBundledPageAndOkClosesThem() {
        ItemListActivity activity = TestSupport.startList();
        shadowOf(activity).clickMenuItem(R.id.action_terms);
        MaterialDialog terms = (MaterialDialog) ShadowDialog.getLatestDialog();
        TestSupport.waitFor(terms::isShowing);
        // The terms come from a page in the app's assets; when they are opened from the menu, the
        // acceptance checkbox is hidden.
        assertEquals("file:///android_asset/termsandconditions.htm", shadowOf((android.webkit.WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(View.GONE, terms.findViewById(R.id.checkBox).getVisibility());
        terms.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(terms.isShowing());
    }

    @Test
    public void termsToAcceptNeedTheTickAndRejectingThemClosesTheApp() {
        ItemListActivity activity = TestSupport.startList();
        // Opened with false, the dialog stays open on OK until its checkbox is ticked.
        new TermsDialog().showDialog(activity, false);
        MaterialDialog terms = (MaterialDialog) ShadowDialog.getLatestDialog();
        TestSupport.waitFor(terms::isShowing);
        terms.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(terms.isShowing());
        terms.findViewById(R.id.checkBox).performClick();
        terms.getActionButton(DialogAction.POSITIVE).performClick();
        // The dialog closes after a delay, so the main looper is advanced by one second before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(terms.isShowing());
        assertFalse(activity.isFinishing());

        new TermsDialog().showDialog(activity, false);
        MaterialDialog again = (MaterialDialog) ShadowDialog.getLatestDialog();
        TestSupport.waitFor(again::isShowing);
        again.getActionButton(DialogAction.NEGATIVE).performClick();
        // Rejecting with the negative button finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsTheSelectedQuoteThroughAChooserOrFacebook() {
        ItemListActivity activity = TestSupport.startList();
        Links quote = BibleApplication.getConfig().getAllItemsList().get(0);
        shadowOf(activity).clickMenuItem(R.id.share_other);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing goes through a chooser whose inner send intent carries the first quote's name
        // and source, followed by the site and store links.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(quote.getName() + " " + quote.getSource() + " - https://app-site.example - https://app-site.example/store",
                send.getStringExtra(Intent.EXTRA_TEXT));

        // INTERNET is an install-time permission: the phone grants it, Robolectric does not
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        // The second share item starts that network's own activity directly, without a chooser.
        shadowOf(activity).clickMenuItem(R.id.share_facebook);
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
    }
}
