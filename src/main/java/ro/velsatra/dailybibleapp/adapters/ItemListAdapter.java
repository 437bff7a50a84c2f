/*
 * Backs the quote list with a filtered view of the quote list instead of ArrayAdapter's own
 * storage, which stays empty. setListItems points the whole list and the filtered view at the same
 * list. The filter builds a new list of matches, and publishResults swaps that list in and
 * notifies the list view. getCount, getItem and getView all read the filtered view, so a row
 * position is a position in the current search result, not in the whole list.
 */
package ro.velsatra.dailybibleapp.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ro.velsatra.dailybibleapp.R;
import ro.velsatra.dailybibleapp.objects.Links;
import ro.velsatra.dailybibleapp.utils.ViewHolder;

/**
 * The quote rows: text and date. The filter matches the quotes without diacritics, ignoring case,
 * so "sa" finds "să".
 */
public class ItemListAdapter extends ArrayAdapter<Links> {
    private final int layoutId;
    private List<Links> listItems = new ArrayList<>();
    private List<Links> listItemsFiltered = new ArrayList<>();
    private String filterByString;
    private Filter filter;

    public ItemListAdapter(Context context, int layoutId, List<Links> items) {
        // Only the layout goes to the superclass; the items live in the fields, which getCount and
        // getItem read in place of ArrayAdapter's list.
        super(context, layoutId);
        this.layoutId = layoutId;
        setListItems(items);
    }

    public void setListItems(List<Links> items) {
        // A null list becomes an empty one, so getCount never meets null. The filtered view is
        // reset to the whole list, which drops any earlier search result.
        listItems = items == null ? new ArrayList<>() : items;
        listItemsFiltered = listItems;
    }

    public List<Links> getListItemsFiltered() {
        return listItemsFiltered;
    }

    public String getFilterByString() {
        return filterByString;
    }

    @Override
    public int getCount() {
        return listItemsFiltered.size();
    }

    @Override
    public Links getItem(int position) {
        return listItemsFiltered.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and its child views come from the ViewHolder cache
        // kept in the row's tag.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        Links item = getItem(position);
        ((TextView) ViewHolder.get(convertView, R.id.quoteName)).setText(item.getName() + " " + item.getSource());
        ((TextView) ViewHolder.get(convertView, R.id.quoteDate)).setText(item.getDate());
        return convertView;
    }

    private static String normalise(CharSequence text) {
        // Strips diacritics, then lowercases with Locale.ROOT so the result does not depend on the
        // device language; "FERICIȚI" becomes "feriviti" only if the marks are removed, giving
        // "fericiti".
        return Links.removeDiacriticalMarks(text.toString()).toLowerCase(Locale.ROOT);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<Links> all = listItems;
                    List<Links> found = new ArrayList<>();
                    // An empty or null constraint gives a new list holding every quote, not the
                    // same list object.
                    if (TextUtils.isEmpty(constraint)) {
                        found.addAll(all);
                    } else {
                        String key = normalise(constraint);
                        for (Links item : all) {
                            String name = item.getNameWithoutDiacritics();
                            // Only names are searched, never sources, and a quote with no
                            // diacritic-free name never matches. For example, the key "fericiti"
                            // matches any name whose diacritic-free, lowercased form contains
                            // "fericiti".
                            if (name != null && name.toLowerCase(Locale.ROOT).contains(key))
                                found.add(item);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = found;
                    results.count = found.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // An empty search is kept as null, so getFilterByString shows whether a search
                    // is active.
                    filterByString = TextUtils.isEmpty(constraint) ? null : constraint.toString();
                    listItemsFiltered = (List<Links>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}
