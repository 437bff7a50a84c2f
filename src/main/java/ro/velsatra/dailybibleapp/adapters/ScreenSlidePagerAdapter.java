/*
 * Builds the quote detail pages for a ViewPager2. Each page is a new ItemDetailFragment that gets
 * its position through the "item_id" argument. The page count is read from the application
 * config's quote list on every call, so it follows that list's current size.
 */
package ro.velsatra.dailybibleapp.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

import ro.velsatra.dailybibleapp.application.BibleApplication;
import ro.velsatra.dailybibleapp.objects.Links;
import ro.velsatra.dailybibleapp.ui.fragments.ItemDetailFragment;

/**
 * One ItemDetailFragment page for each quote of the list, in the list's order.
 */
public class ScreenSlidePagerAdapter extends FragmentStateAdapter {

    public ScreenSlidePagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    @Override
    public Fragment createFragment(int position) {
        Bundle arguments = new Bundle();
        arguments.putInt("item_id", position);
        Fragment fragment = new ItemDetailFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public int getItemCount() {
        List<Links> items = BibleApplication.getConfig().getAllItemsList();
        // A list that is not loaded yet gives zero pages instead of failing.
        return items == null ? 0 : items.size();
    }
}
