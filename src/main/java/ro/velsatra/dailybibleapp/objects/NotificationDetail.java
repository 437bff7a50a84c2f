/*
 * One message with optional yes, no and neutral answer texts, a link and an optional display
 * limit, identified by the absolute hash of its title. isShowAllowed accepts only titled entries
 * with at least one answer text that are not yet shown, not meant as a system notification and not
 * out of remaining showings. setAlreadyShown and shown persist right away, either the whole config
 * list or, with saveSharedOnly, just this entry under its id.
 */
package ro.velsatra.dailybibleapp.objects;

import android.text.TextUtils;

import ro.velsatra.dailybibleapp.application.BibleApplication;

public class NotificationDetail {
    private boolean alreadyShown;
    private String  link;
    private String  neutral;
    private String  no;
    private boolean saveSharedOnly;
    private boolean showAsNotification;
    private String  title;
    private int     uniqueId;
    private String  yes;
    /**
     * The counter is decreased by shown(); at 0 or below, isShowAllowed returns false.
     */
    private Integer shownAllowed = null; //null -> unlimited

    /**
     * A null or empty title leaves uniqueId at 0, which the per-id save and restore in
     * NotificationDetailList reject.
     */
    public NotificationDetail(final String title) {
        this.title = title;
        if (!TextUtils.isEmpty(title)) {
            this.setUniqueId(title.hashCode());
        }
    }

    public String getLink() {
        return this.link;
    }

    public String getNeutral() {
        return this.neutral;
    }

    public String getNo() {
        return this.no;
    }

    public String getTitle() {
        return this.title;
    }

    public int getUniqueId() {
        return this.uniqueId;
    }

    public String getYes() {
        return this.yes;
    }

    public boolean isAlreadyShown() {
        return this.alreadyShown;
    }

    public boolean isShowAllowed() {
        if (!TextUtils.isEmpty(this.title)) {
            if (!TextUtils.isEmpty(this.yes) || !TextUtils.isEmpty(this.no) || !TextUtils.isEmpty(this.neutral)) {
                if (this.alreadyShown) {
                    return false;
                }
                if (this.showAsNotification) {
                    return false;
                }
                if (this.shownAllowed != null && this.shownAllowed <= 0) {
                    return false;
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean isShowAsNotification() {
        return this.showAsNotification;
    }

    public void setAlreadyShown(final boolean alreadyShown) {
        this.alreadyShown = alreadyShown;
        if (this.saveSharedOnly) {
            NotificationDetailList.save(BibleApplication.getContext(), this.uniqueId, this);
        } else {
            NotificationDetailList.save(BibleApplication.getContext());
        }
    }

    public void setLink(final String link) {
        this.link = link;
    }

    public void setNo(final String no) {
        this.no = no;
    }

    public void setSaveSharedOnly(final boolean saveSharedOnly) {
        this.saveSharedOnly = saveSharedOnly;
    }

    /**
     * Only the exact lowercase string "true" enables this; any other value, including null,
     * disables it.
     */
    public void setShowAsNotification(final String showAsNotificationString) {
        this.showAsNotification = TextUtils.equals(showAsNotificationString, "true");
    }

    public void setShownAllowed(final Integer shownAllowed) {
        this.shownAllowed = shownAllowed;
    }

    /**
     * An empty string keeps the previous limit; a non-numeric string throws NumberFormatException.
     */
    public void setShownAllowed(final String shownAllowed) {
        if (TextUtils.isEmpty(shownAllowed)) {
            return;
        }
        this.shownAllowed = Integer.valueOf(shownAllowed);
    }

    /**
     * Negative hashes are flipped to positive, but -2147483648 * -1 overflows back to -2147483648,
     * so a title with that hash keeps a negative id.
     */
    public void setUniqueId(final int uniqueId) {
        this.uniqueId = uniqueId;
        if (uniqueId < 0) {
            this.uniqueId = uniqueId * -1;
        }
    }

    public void setYes(final String yes) {
        this.yes = yes;
    }

    /**
     * Does nothing when there is no limit; otherwise a limit of 2 becomes 1, then 0, after which
     * isShowAllowed is false.
     */
    public void shown() {
        if (this.shownAllowed == null) {
            return;
        }
        this.shownAllowed--;
        if (this.saveSharedOnly) {
            NotificationDetailList.save(BibleApplication.getContext(), this.uniqueId, this);
        } else {
            NotificationDetailList.save(BibleApplication.getContext());
        }
    }
}
