package ro.velsatra.dailybibleapp.ui.fragments;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.velsatra.dailybibleapp.objects.MessageEvent;

/**
 * Shared base for the app's fragments: registered on EventBus between onStart and onStop, as
 * BaseActivity is.
 */
public class BaseFragment extends Fragment {

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
