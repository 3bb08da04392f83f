package com.talvaren.client.ui.fragment;

import android.content.ContentResolver;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragment;
import com.talvaren.client.connect.SoapFaultError;
import com.talvaren.client.ui.HolaBaseActivity;
import com.talvaren.client.ui.activity.QueuedTask;

import java.lang.reflect.Field;

/**
 * A base class for TalvaRen fragments, hosted by a HolaBaseActivity
 */
public class HolaFragment extends SherlockFragment {

    /**
     * The host, or null while detached. Not cached, because retained fragments change hosts.
     */
    public HolaBaseActivity getHolaActivity() {
        return (HolaBaseActivity) getActivity();
    }

    /**
     * The host's content resolver.
     */
    public ContentResolver getContentResolver() {
        return getActivity().getContentResolver();
    }

    /**
     * Shows the error through the host; does nothing for a null error or while not added.
     */
    protected boolean displayErrorsSafely(SoapFaultError error) {
        if (error == null || !isAdded()) {
            return false;
        }
        return getHolaActivity().displayErrors(error);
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
