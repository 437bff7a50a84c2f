package ro.velsatra.dailybibleapp.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import ro.velsatra.dailybibleapp.R;
import ro.velsatra.dailybibleapp.ui.fragments.ItemDetailPagerFragment;

/**
 * The detail screen on handsets: the quote pager under a toolbar with up navigation.
 */
public class ItemDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_detail);
        enableToolbar(true);

        // On a restore the fragment manager brings the pager back by itself.
        if (savedInstanceState == null) {
            Fragment fragment = new ItemDetailPagerFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.item_detail_container, fragment)
                    .commit();
        }
    }
}
