/*
 * Registers each list fragment with the default EventBus while it is started and unregisters it on
 * stop, so it gets MessageEvent posts only between those two calls.
 */
package ro.velsatra.dailybibleapp.ui.fragments;

import androidx.fragment.app.ListFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.velsatra.dailybibleapp.objects.MessageEvent;

/**
 * BaseFragment's EventBus registration for list fragments.
 */
public class BaseListFragment extends ListFragment {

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
