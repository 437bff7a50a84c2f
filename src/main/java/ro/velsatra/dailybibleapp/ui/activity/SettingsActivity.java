/*
 * Hosts SettingsFragment in the FragmentContainer of a plain frame layout with the toolbar
 * enabled. A fresh fragment replaces the old one on every onPostResume, so the settings screen is
 * rebuilt each time it comes back.
 */
package ro.velsatra.dailybibleapp.ui.activity;

import android.os.Bundle;
import android.view.Menu;

import ro.velsatra.dailybibleapp.R;
import ro.velsatra.dailybibleapp.ui.fragments.SettingsFragment;

public class SettingsActivity extends BaseActivity {

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_frame);
        super.enableToolbar(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything keeps the options menu empty.
        return true;
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.FragmentContainer, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }
}
