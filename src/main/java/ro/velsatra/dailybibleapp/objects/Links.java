/*
 * Dated entry with a name and source, plus static helpers that turn a raw list into the entries
 * visible up to today, newest first. Each entry's int date comes from its position in the list and
 * is converted by DateUtils.convertDate into a string cached in dateFormatted. The day, month,
 * year and millisecond getters each parse that string again with Utils.convertStringToDate and
 * return 0 when parsing fails. getName turns every '#' into a double quote.
 */
package ro.velsatra.dailybibleapp.objects;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import ro.velsatra.dailybibleapp.utils.DateUtils;
import ro.velsatra.dailybibleapp.utils.ListUtils;
import ro.velsatra.dailybibleapp.utils.Utils;

public class Links implements Serializable {

    private String name;
    private String nameWithoutDiacritics;
    private String source;
    private int date;
    private String dateFormatted;

    /**
     * The arguments are passed as (b, a), so later dates sort first. Entries whose date does not
     * parse give 0 from getDateAsLong.
     */
    private static class SortComparator implements Comparator<Links> {
        @Override
        public int compare(final Links a, final Links b) {
            return Utils.nullSafeComparator(b.getDateAsLong(), a.getDateAsLong());
        }
    }

    /**
     * Every non-null item gets a running number as its date, so in [A, null, B] A gets 1 and B
     * gets 2. Items whose date does not parse are dropped. If today is 15 March, a 10 March item
     * and any earlier-year item are kept, a 20 March item is not, and any February item of this
     * year is kept.
     */
    private static List<Links> getAllItemsListTillDate(final List<Links> list) {
        final List<Links> itemsToShow = new ArrayList<>();
        if (list != null) {
            final int currentYear = Utils.getCurrentYear();
            final int currentDay = Utils.getCurrentDay();
            final int currentMonth = Utils.getCurrentMonth();
            int date = 1;
            for (final Links item : list) {
                if (item == null) {
                    continue;
                }
                item.setDate(date);
                // A null name would make Normalizer.normalize throw a NullPointerException here.
                item.setNameWithoutDiacritics(removeDiacriticalMarks(item.getName()));
                final Date parsedDate = Utils.convertStringToDate(item.getDate());
                if (Utils.isDateValid(parsedDate)) {
                    if (item.getDateYear() == currentYear) {
                        if (item.getDateMonth() == currentMonth) {
                            if (item.getDateDay() <= currentDay) {
                                itemsToShow.add(item);
                            }
                        } else if (item.getDateMonth() < currentMonth) {
                            itemsToShow.add(item);
                        }
                    } else if (item.getDateYear() < currentYear) {
                        itemsToShow.add(item);
                    }
                }
                date++;
            }
        }
        return itemsToShow;
    }

    /**
     * pos counts only non-null entries, so if nulls come before the match the result is not the
     * raw list index. An empty list or empty date returns -1.
     */
    public static int getIndexPos(final List<Links> list, final String date) {
        if (ListUtils.checkListEmpty(list)) {
            return -1;
        }
        if (TextUtils.isEmpty(date)) {
            return -1;
        }
        int pos = 0;
        for (final Links item : list) {
            if (item == null) {
                continue;
            }
            if (TextUtils.equals(item.getDate(), date)) {
                return pos;
            }
            pos++;
        }
        return -1;
    }

    public static Links getLink(final List<Links> list, final int pos) {
        if (ListUtils.checkListValidPosition(list, pos)) {
            return list.get(pos);
        }
        return null;
    }

    /**
     * NFD splits an accented letter into a base letter plus combining marks, and the regex strips
     * the marks, so "ș" becomes "s".
     */
    public static String removeDiacriticalMarks(final String string) {
        return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Returns a new filtered list, but the input items themselves are modified, since their date
     * and nameWithoutDiacritics are set.
     */
    public static List<Links> updateDates(final List<Links> list) {
        final List<Links> sortedLinks = getAllItemsListTillDate(list);
        Collections.sort(sortedLinks, new SortComparator());
        return sortedLinks;
    }

    public int getDateDay() {
        final Date date = Utils.convertStringToDate(this.getDate());
        if (date != null) {
            final Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return cal.get(Calendar.DATE);
        }
        return 0;
    }

    /**
     * The converted string is computed once and then reused; later setDate calls do not clear it.
     */
    public String getDate() {
        if (this.dateFormatted == null) {
            this.dateFormatted = DateUtils.convertDate(this.date);
        }
        return this.dateFormatted;
    }

    public long getDateAsLong() {
        final Date date = Utils.convertStringToDate(this.getDate());
        if (date != null) {
            return date.getTime();
        }
        return 0;
    }

    /**
     * Calendar.MONTH counts from 0, so adding 1 gives 1 for January through 12 for December.
     */
    public long getDateMonth() {
        final Date date = Utils.convertStringToDate(this.getDate());
        if (date != null) {
            final Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return cal.get(Calendar.MONTH) + 1;
        }
        return 0;
    }

    public long getDateYear() {
        final Date date = Utils.convertStringToDate(this.getDate());
        if (date != null) {
            final Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return cal.get(Calendar.YEAR);
        }
        return 0;
    }

    /**
     * A null or empty name is returned unchanged.
     */
    public String getName() {
        if (TextUtils.isEmpty(this.name)) {
            return this.name;
        }
        return this.name.replaceAll("#", "\"");
    }

    /**
     * Numbered markers are stripped first, so "#(3) Text#" becomes "\"Text\"": "#(3) " turns into
     * one quote and the closing '#' into another.
     */
    public String getNameRegex() {
        if (TextUtils.isEmpty(this.name)) {
            return this.name;
        }
        return this.name.replaceAll("#\\((\\d+)\\) ", "\"").replaceAll("#", "\"");
    }

    public String getNameWithoutDiacritics() {
        return this.nameWithoutDiacritics;
    }

    public String getSource() {
        return this.source;
    }

    public void setDate(final int date) {
        this.date = date;
    }

    public void setNameWithoutDiacritics(final String nameWithoutDiacritics) {
        this.nameWithoutDiacritics = nameWithoutDiacritics;
    }
}
