/*
 * Reads Serializable and boolean extras from Bundles and Intents, and falls back to the caller's
 * default on a blank key, a null class or source, or a missing or null entry. The Intent overloads
 * hand intent.getExtras() to the Bundle version. loadFromBundle picks a single bundle in a fixed
 * order (explicit bundle, then fragment arguments, then activity intent extras), passes it to a
 * BundleListener and reports whether one was found.
 */
package ro.velsatra.dailybibleapp.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import java.io.Serializable;

public class BundleUtils {

    /**
     * Uses null as the default, so the caller gets null when nothing matches.
     */
    public static <T extends Serializable> T getFromBundle(Intent intent, Class<T> clazz, String key) {
        return getFromBundle(intent, clazz, null, key);
    }

    public interface BundleListener {
        void loadFromBundleInternal(Bundle bundle);
    }

    /**
     * Passes null for the fragment, so the search order is alternateBundle and then the activity's
     * intent extras.
     */
    public static void loadFromBundle(Activity activity, Bundle alternateBundle, BundleListener listener) {
        loadFromBundle(activity, null, alternateBundle, listener);
    }

    public static <T extends Serializable> T getFromBundle(Intent intent, Class<T> clazz, T defaultValue,
                                                           String key) {
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        if (clazz == null) {
            return defaultValue;
        }
        if (intent == null) {
            return defaultValue;
        }
        return getFromBundle(intent.getExtras(), clazz, defaultValue, key);
    }

    /**
     * Only the first non-null source reaches the listener. For example, when fragment arguments
     * and intent extras are both present, only the arguments are passed. A null listener returns
     * false before any source is examined.
     */
    public static boolean loadFromBundle(Activity activity, Fragment fragment, Bundle alternateBundle,
                                         BundleListener listener) {
        if (listener == null) {
            return false;
        }
        if (alternateBundle != null) {
            listener.loadFromBundleInternal(alternateBundle);
            return true;
        }
        Bundle bundle;
        if (fragment != null) {
            bundle = fragment.getArguments();
            if (bundle != null) {
                listener.loadFromBundleInternal(bundle);
                return true;
            }
        }
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                bundle = intent.getExtras();
                if (bundle != null) {
                    listener.loadFromBundleInternal(bundle);
                    return true;
                }
            }
        }
        return false;
    }

    public static <T extends Serializable> T getFromBundle(Bundle bundle, Class<T> clazz, T defaultValue, String key) {
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        if (clazz == null) {
            return defaultValue;
        }
        // Checking containsKey first means a missing key and a key stored as null both yield
        // defaultValue.
        if (bundle != null && bundle.containsKey(key)) {
            Serializable serializable = bundle.getSerializable(key);
            if ((serializable == null)) {
                return defaultValue;
            }
            T castClass = (T) serializable;
            return castClass;
        }
        return defaultValue;
    }

    /**
     * A null bundle, a blank key or an absent key returns defaultValue without reading the bundle.
     */
    public static boolean getFromBundle(Bundle bundle, boolean defaultValue, String key) {
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        if (bundle != null && bundle.containsKey(key)) {
            return bundle.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }
}
