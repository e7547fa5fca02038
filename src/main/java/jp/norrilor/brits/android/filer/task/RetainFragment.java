/*
 * Base for fragments that keep doing work across activity recreation and report completion through
 * FragmentListener; subclasses call notifyListener when their work ends.
 */
package jp.norrilor.brits.android.filer.task;

import android.app.Activity;
import android.app.Fragment;

public abstract class RetainFragment extends Fragment {

    private FragmentListener listener;

    public RetainFragment() {
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Listener priority is the target fragment if it implements FragmentListener, then the
        // host activity, then a no-op, so notifyListener never hits null once attached.
        if (getTargetFragment() != null && getTargetFragment() instanceof FragmentListener) {
            listener = (FragmentListener) getTargetFragment();
        } else if (getActivity() instanceof FragmentListener) {
            listener = (FragmentListener) getActivity();
        } else {
            listener =
                    new FragmentListener() {
                        @Override
                        public void onTaskFinished(Fragment fragment) {
                            // Do nothing
                        }
                    };
        }
    }

    /**
     * Must not run before onAttach, which is what sets listener.
     */
    protected void notifyListener() {
        listener.onTaskFinished(this);
    }

    public interface FragmentListener {
        void onTaskFinished(Fragment fragment);
    }
}
