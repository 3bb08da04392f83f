package com.talvaren.client.ui.fragment;

import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockListFragment;
import com.talvaren.client.ui.HolaBaseActivity;
import com.talvaren.client.ui.activity.QueuedTask;

import java.lang.reflect.Field;

/**
 * A base class for TalvaRen list fragments, hosted by a HolaBaseActivity
 */
public class HolaListFragment extends SherlockListFragment {

    /**
     * The host, or null while detached.
     */
    public HolaBaseActivity getHolaActivity() {
        return (HolaBaseActivity) getActivity();
    }

    /**
     * Runs the task once, when the host next resumes.
     */
    public void addOnActivityResumedTask(QueuedTask task) {
        getHolaActivity().addOnActivityResumedTask(task);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the superclass's private child fragment manager after detach, so a later attach
        // does not reuse the old one.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
