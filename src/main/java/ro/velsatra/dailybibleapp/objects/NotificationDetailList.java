/*
 * Stores notifications as JSON in the private "CITATEDINBIBLIE" preferences. The whole config list
 * lives under the key "NotificationDetail", and single entries live under their uniqueId as the
 * key. restore(Context) replaces the config list with the stored one, and save(Context) writes the
 * config list back. The per-id pair reads and writes one entry independently of that list.
 */
package ro.velsatra.dailybibleapp.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import ro.velsatra.dailybibleapp.application.BibleApplication;
import ro.velsatra.dailybibleapp.utils.JsonUtils;
import ro.velsatra.dailybibleapp.utils.ListUtils;

public class NotificationDetailList extends ArrayList<NotificationDetail> implements Serializable {


    /**
     * A missing or empty stored string, or a parse failure, leaves the current config list
     * untouched; the failure is only printed.
     */
    public static void restore(final Context context) {
        if (context == null) {
            return;
        }
        final SharedPreferences settings = context.getSharedPreferences("CITATEDINBIBLIE", Context.MODE_PRIVATE);
        final String jsonString = settings.getString("NotificationDetail", null);
        if (TextUtils.isEmpty(jsonString)) {
            return;
        }
        try {
            final NotificationDetailList myDetailList = JsonUtils.jsonToObj(jsonString, NotificationDetailList.class);
            BibleApplication.getConfig().setNotifications(myDetailList);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty list is not written, so the last stored JSON stays in place.
     */
    public static void save(final Context context) {
        if (context == null) {
            return;
        }
        final ArrayList<NotificationDetail> myDetail = BibleApplication.getConfig().getNotifications();
        if (ListUtils.checkListEmpty(myDetail)) {
            return;
        }
        final SharedPreferences settings = context.getSharedPreferences("CITATEDINBIBLIE", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
            try {
                final String jsonString = JsonUtils.objToJson(myDetail, NotificationDetailList.class);
                editor.putString("NotificationDetail", jsonString);
                // commit writes to storage synchronously on the calling thread; its boolean result
                // is ignored.
                editor.commit();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ids of 0 or below return null; untitled entries have id 0.
     */
    public static NotificationDetail restore(final Context context, final int uniqueId) {
        if (context == null) {
            return null;
        }
        if (uniqueId <= 0) {
            return null;
        }
        final SharedPreferences settings = context.getSharedPreferences("CITATEDINBIBLIE", Context.MODE_PRIVATE);
        final String jsonString = settings.getString(String.valueOf(uniqueId), null);
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        try {
            return JsonUtils.jsonToObj(jsonString, NotificationDetail.class);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The key is the decimal id, for example 12345 is stored under "12345", in the same
     * preferences file as the list key.
     */
    public static void save(final Context context, final int uniqueId, final NotificationDetail notification) {
        if (context == null) {
            return;
        }
        if (notification == null) {
            return;
        }
        if (uniqueId <= 0) {
            return;
        }
        final SharedPreferences settings = context.getSharedPreferences("CITATEDINBIBLIE", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
            try {
                final String jsonString = JsonUtils.objToJson(notification, NotificationDetail.class);
                editor.putString(String.valueOf(uniqueId), jsonString);
                editor.commit();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

}
