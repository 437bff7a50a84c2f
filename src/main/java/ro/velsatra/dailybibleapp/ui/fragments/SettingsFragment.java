/*
 * Builds and drives the app's settings screen from the R.xml.settings resource, binding each
 * preference to the shared configuration from BibleApplication.getConfig() and to the dialogs and
 * actions it opens. onCreate captures the hosting activity as context, loads the preference
 * resource, and only then calls init, because init looks up every preference by key. init seeds
 * each control from the config and installs listeners that write changes back. After every change
 * they call enabledNotification, so the daily-time, sound and notification-problem entries follow
 * the master notifications switch. The daily reminder time is stored both in the config and
 * through PreferenceUtils, and a new time triggers rescheduling.
 */
package ro.velsatra.dailybibleapp.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import ro.velsatra.dailybibleapp.R;
import ro.velsatra.dailybibleapp.application.BibleApplication;
import ro.velsatra.dailybibleapp.task.StartTask;
import ro.velsatra.dailybibleapp.ui.activity.BaseActivity;
import ro.velsatra.dailybibleapp.ui.dialog.AboutDialog;
import ro.velsatra.dailybibleapp.ui.dialog.DailyReminderDialog;
import ro.velsatra.dailybibleapp.ui.dialog.FeedbackDialog;
import ro.velsatra.dailybibleapp.ui.dialog.NewsletterDialog;
import ro.velsatra.dailybibleapp.ui.widgets.BillingFlow;
import ro.velsatra.dailybibleapp.utils.BundleUtils;
import ro.velsatra.dailybibleapp.utils.PreferenceUtils;
import ro.velsatra.dailybibleapp.utils.Utils;

/**
 * Preference keys are string resources, so every lookup goes through context.getString, and
 * context must be set before any of these helpers run.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Set from the saved state bundle in onCreate. When true, init opens the reminder time picker
     * once, as if the entry had been tapped, and then clears the flag.
     */
    private boolean performClickDailyReminder = false;

    /**
     * Registered in onResume and unregistered in onStop on the screen's SharedPreferences.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        }
    };
    private Context context;

    /**
     * Enables or disables the three notification-dependent entries according to the config's
     * current notification flag, so they always mirror the master switch.
     */
    private void enabledNotification() {
        Preference prefNotificationsDaily = findPreference(context.getString(R.string.prefNotificationsDaily));
        CheckBoxPreference prefNotificationSound = findPreference(context.getString(R.string.prefNotificationSound));
        Preference prefNotificationProblem = findPreference(context.getString(R.string.prefNotificationProblem));

        enabledNotification(BibleApplication.getConfig().isNotificationEnabled(), prefNotificationsDaily, prefNotificationSound, prefNotificationProblem);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    /**
     * Runs after addPreferencesFromResource; a null context leaves the whole screen without values
     * or listeners.
     */
    private void init(final Context context) {
        if (context == null) {
            return;
        }

        final CheckBoxPreference prefEnableNotifications = findPreference(context.getString(R.string.prefEnableNotifications));
        if (prefEnableNotifications != null) {
            // The summary text and the checked state both come from the config flag rather than
            // from the checkbox's stored value, so the config is the source of truth.
            updateEnabled(prefEnableNotifications, BibleApplication.getConfig().isNotificationEnabled());
            prefEnableNotifications.setChecked(BibleApplication.getConfig().isNotificationEnabled());
            prefEnableNotifications.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                // Returning false tells the framework not to apply newValue itself. The listener
                // applies it explicitly with setChecked and mirrors it into the config before
                // updating the summary and the dependent entries.
                public boolean onPreferenceChange(Preference prefNotificationEnabled, Object newValue) {
                    prefEnableNotifications.setChecked((Boolean) newValue);
                    BibleApplication.getConfig().setNotificationEnabled((Boolean) newValue);
                    updateEnabled(prefEnableNotifications, (Boolean) newValue);
                    enabledNotification();

                    // Reads the checkbox after setChecked, so the analytics event reports the
                    // value just applied.
                    if (prefEnableNotifications.isChecked()) {
                        BaseActivity.googleAnalyticsEvent("SettingsFragment", "prefEnableNotifications.true");

                    } else {
                        BaseActivity.googleAnalyticsEvent("SettingsFragment", "prefEnableNotifications.false");
                    }

                    return false;
                }
            });
        }

        final Preference prefNotificationsDaily = findPreference(context.getString(R.string.prefNotificationsDaily));
        if (prefNotificationsDaily != null) {
            // Hour and minute are read from the config here for the initial summary and the
            // optional auto-opened dialog. The click listener re-reads them so the dialog shows
            // the latest saved time.
            int hour = BibleApplication.getConfig().getDailyNotificationHour();
            int minute = BibleApplication.getConfig().getDailyNotificationMinute();
            // updateSummary is true and save is false: the summary is only rendered, because the
            // values came from the config and need no writing back.
            updateDailyNotificationPref(prefNotificationsDaily, hour, minute, true, false);

            prefNotificationsDaily.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    int hour = BibleApplication.getConfig().getDailyNotificationHour();
                    int minute = BibleApplication.getConfig().getDailyNotificationMinute();
                    showReminderDialog(prefNotificationsDaily, hour, minute);
                    enabledNotification();
                    return true;
                }
            });

            // Deferred auto-open requested through the saved bundle; the reset makes it fire only
            // once per fragment instance.
            if (performClickDailyReminder) {
                showReminderDialog(prefNotificationsDaily, hour, minute);
                performClickDailyReminder = false;
            }
        }

        final CheckBoxPreference prefNotificationSound = findPreference(context.getString(R.string.prefNotificationSound));
        if (prefNotificationSound != null) {
            prefNotificationSound.setChecked(BibleApplication.getConfig().isNotificationWithSound());
            // Same pattern as the master switch: the framework is refused with false and the
            // listener applies the value to the checkbox and the config itself.
            prefNotificationSound.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    prefNotificationSound.setChecked((Boolean) newValue);
                    BibleApplication.getConfig().setNotificationWithSound((Boolean) newValue);
                    enabledNotification();

                    if (prefNotificationSound.isChecked()) {
                        BaseActivity.googleAnalyticsEvent("SettingsFragment", "prefNotificationSound.true");

                    } else {
                        BaseActivity.googleAnalyticsEvent("SettingsFragment", "prefNotificationSound.false");
                    }

                    return false;
                }
            });
        }

        Preference prefPaid = findPreference(context.getString(R.string.prefPaid));
        // Paid user type selects the action: 1, 2 and 4 start an unsubscribe for their matching
        // billing product id, and 3 only shows a toast. Any other type, or a non-paid user, does
        // nothing but still consumes the click.
        prefPaid.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                if (BibleApplication.getConfig().isPaidUser()) {
                    if (BibleApplication.getConfig().getPaidUserType() == 1) {
                        BillingFlow.unsubscribe(getActivity(), "billing_monthly_19");

                    } else if (BibleApplication.getConfig().getPaidUserType() == 2) {
                        BillingFlow.unsubscribe(getActivity(), "billing_yearly_199");

                    } else if (BibleApplication.getConfig().getPaidUserType() == 3) {
                        CharSequence text = getString(R.string.textSettingsVIPToast);
                        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();

                    } else if (BibleApplication.getConfig().getPaidUserType() == 4) {
                        BillingFlow.unsubscribe(getActivity(), "billing_yearly_99_one_year");
                    }
                }
                return true;
            }
        });

        // The title reflects the paid type, with "???" for an unknown type. The entry is shown
        // only to paid users, so the click handler normally runs only when isPaidUser is true.
        if (BibleApplication.getConfig().isPaidUser()) {
            if (BibleApplication.getConfig().getPaidUserType() == 1) {
                prefPaid.setTitle(String.format(context.getString(R.string.textSettingsSubscriptionPaid), context.getString(R.string.textSettingsSubscriptionMonthly)));

            } else if (BibleApplication.getConfig().getPaidUserType() == 2) {
                prefPaid.setTitle(String.format(context.getString(R.string.textSettingsSubscriptionPaid), context.getString(R.string.textSettingsSubscriptionYearly)));

            } else if (BibleApplication.getConfig().getPaidUserType() == 3) {
                prefPaid.setTitle(String.format(context.getString(R.string.textSettingsSubscriptionPaid), context.getString(R.string.textSettingsSubscriptionOneTime)));

            } else if (BibleApplication.getConfig().getPaidUserType() == 4) {
                prefPaid.setTitle(String.format(context.getString(R.string.textSettingsSubscriptionPaid), context.getString(R.string.textSettingsSubscriptionYearlyOnce)));

            } else {
                prefPaid.setTitle(String.format(context.getString(R.string.textSettingsSubscriptionPaid), "???"));
            }

            prefPaid.setVisible(true);

        } else {
            prefPaid.setVisible(false);
        }

        // subscribe to newsletter
        final Preference prefNewsletter = findPreference(context.getString(R.string.prefNewsletterSubscribe));
        prefNewsletter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Both flags passed to the newsletter dialog are false here.
                NewsletterDialog.showNewsletterDialog(context, false, false);
                return true;
            }
        });

        // The summary names the subscribed address only when the subscription flag is set and a
        // non-empty email is stored; otherwise the summary from the XML stays.
        if (NewsletterDialog.isSharedEmailSubscribed(context)) {
            String email = NewsletterDialog.getSharedEmail(context);
            if (!TextUtils.isEmpty(email)) {
                prefNewsletter.setSummary(String.format(context.getString(R.string.textAlreadySubscribedWith), email));
            }
        }

        // send feedback
        Preference prefFeedback = findPreference(context.getString(R.string.prefFeedback));
        prefFeedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                FeedbackDialog.showFeedback(context);
                return true;
            }
        });

        // notification problem
        final Preference prefNotificationProblem = findPreference(context.getString(R.string.prefNotificationProblem));
        setPreferenceSummary();
        prefNotificationProblem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Hands the activity to Utils.enableOptimise, which is reached only from this
                // entry.
                Utils.enableOptimise(getActivity());
                return true;
            }
        });

        // share
        Preference prefShare = findPreference(context.getString(R.string.prefShareApp));
        prefShare.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                BaseActivity.showShare(context);
                return true;
            }
        });

        // rate
        Preference prefRateUs = findPreference(context.getString(R.string.prefRateUs));
        prefRateUs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                BaseActivity.openMarket(context);
                return true;
            }
        });

        // terms and conditions
        Preference prefTermsAndConditions = findPreference(context.getString(R.string.prefTermsAndConditions));
        prefTermsAndConditions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                BaseActivity.openTerms(context, getActivity());
                return true;
            }
        });

        // privacy policy
        Preference prefPrivacyPolicy = findPreference(context.getString(R.string.prefPrivacyPolicy));
        prefPrivacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                BaseActivity.openPrivacyPolicy(context);
                return true;
            }
        });

        // follow facebook page
        Preference prefFollowFacebook = findPreference(context.getString(R.string.prefFollowFacebook));
        prefFollowFacebook.setOnPreferenceClickListener(preference -> {
            BaseActivity.openWebsite(getActivity(), context.getString(R.string.FACEBOOK_PAGE_URL));
            return true;
        });

        // follow instagram page
        Preference prefFollowInstagram = findPreference(context.getString(R.string.prefFollowInstagram));
        prefFollowInstagram.setOnPreferenceClickListener(preference -> {
            BaseActivity.openWebsite(getActivity(), context.getString(R.string.INSTAGRAM_PAGE_URL));
            return true;
        });

        // about
        String summary = String.format(context.getString(R.string.textAboutSummary), context.getString(R.string.WEBSITE_URL));
        Preference prefAbout = findPreference(context.getString(R.string.prefAbout));
        prefAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AboutDialog.showAbout(getActivity(), context, true, null);
                return true;
            }
        });
        prefAbout.setSummary(summary);

        // Applies the master switch state to the dependent entries after all of them have been
        // configured.
        enabledNotification();
    }

    private void setPreferenceSummary() {
    }

    /**
     * Opens the time picker preselected with hour and minute. On a confirmed result it saves and
     * displays the new time, shows a success toast, and calls StartTask.startScheduling so the
     * reminder uses the new time. A cancel changes nothing.
     */
    private void showReminderDialog(final Preference prefNotificationsDaily, int hour, int minute) {
        DailyReminderDialog dialog = new DailyReminderDialog(new DailyReminderDialog.ResultListener() {
            public void onResult(int hour, int minute) {
                updateDailyNotificationPref(prefNotificationsDaily, hour, minute, true, true);

                // The message is read through the application context, while the toast itself is
                // shown on the fragment's context.
                String message = BibleApplication.getContext().getString(R.string.textHourSuccessfullyChanged);
                Utils.toastShow(context, message);
                StartTask.startScheduling();
            }

            @Override
            public void onCancel(int hour, int minute) {

            }
        });

        dialog.setSelectedHour(hour);
        dialog.setSelectedMinute(minute);
        dialog.showDialog(context, getChildFragmentManager());
        // Passes false to DailyReminderDialog.setShowAgain each time the picker is opened from
        // this screen.
        DailyReminderDialog.setShowAgain(context, false);
    }

    /**
     * With save set, hour and minute are written to the config and through PreferenceUtils; both
     * stores receive the same values. With updateSummary set, the time is rendered as hour plus a
     * two-digit minute, without padding the hour. Examples: 7 and 0 give "7:00", 7 and 5 give
     * "7:05", and 21 and 30 give "21:30". A null preference skips everything, including the save.
     */
    private void updateDailyNotificationPref(final Preference preference, int hour, int minute, boolean updateSummary, boolean save) {
        if (preference == null) {
            return;
        }

        if (save) {
            BibleApplication.getConfig().setDailyNotificationHour(hour);
            BibleApplication.getConfig().setDailyNotificationMinute(minute);

            PreferenceUtils.setDailyNotificationHour(context, hour);
            PreferenceUtils.setDailyNotificationMinute(context, minute);
        }

        // set summary
        try {
            if (updateSummary) {
                // minStr covers 0 as "00" and any other value as is. The next line overrides 1 to
                // 9 with a leading zero, so only 10 and above use minStr's plain form.
                String minStr = minute == 0 ? "00" : "" + minute;
                String hourMinStr = hour + ":" + (minute > 0 && minute < 10 ? "0" + minute : minStr);
                preference.setSummary(String.format(context.getString(R.string.textTurnDailyNotificationsSummary), hourMinStr));
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks one of two summary strings for the master checkbox by the new enabled value.
     */
    private void updateEnabled(CheckBoxPreference prefNotificationEnabled, boolean newValue) {
        if (newValue) {
            prefNotificationEnabled.setSummary(R.string.textEnabledNotificationSoundSummary);

        } else {
            prefNotificationEnabled.setSummary(R.string.textEnabledNotificationSoundDisableSummary);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity serves as the context for all key lookups, dialogs and toasts in this
        // fragment.
        context = getActivity();

        // get saved bundle
        BundleUtils.loadFromBundle(getActivity(), savedInstanceState, bundle -> {
            // The flag defaults to false when the bundle is absent or lacks the key.
            performClickDailyReminder = BundleUtils.getFromBundle(bundle, false, "OPEN_SETTINGS_KEY");
        });

        // The preference hierarchy must exist before init, since findPreference returns null for
        // keys that are not yet loaded.
        addPreferencesFromResource(R.xml.settings);
        init(context);
        // With readAgain false, defaults from the XML are written only for keys that have never
        // been set, so values already chosen by the user are kept.
        PreferenceManager.setDefaultValues(context, R.xml.settings, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is undone in onStop.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        setPreferenceSummary();
    }

    @Override
    public void onStop() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Applies one enabled state to each given preference, skipping null entries, so keys missing
     * from the layout are tolerated.
     */
    private void enabledNotification(boolean enabled, Preference... preferences) {
        for (Preference preference : preferences) {
            if (preference != null) {
                preference.setEnabled(enabled);
            }
        }
    }
}
