/*
 * Base for the app's dialog fragments. It binds each dialog to a HolaBaseActivity at attach time
 * and passes SOAP fault errors on to that activity. Its dismiss overrides and visibility check
 * tolerate a fragment that has no Dialog yet.
 */
package com.talvaren.client.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.talvaren.client.connect.SoapFaultError;
import com.talvaren.client.ui.HolaBaseActivity;

import java.lang.reflect.Field;

/**
 * A base class for TalvaRen dialogs
 */
public class HolaBaseDialog extends SherlockDialogFragment {

    /**
     * Set in onAttach and not cleared on detach, so callers also check isAdded before using it.
     */
    private HolaBaseActivity mActivity;

    /**
     * After the normal detach, reflection sets the support Fragment's private
     * mChildFragmentManager field to null. If that field is absent or cannot be accessed,
     * detaching throws a RuntimeException.
     */
    @Override
    public void onDetach() {
        super.onDetach();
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

    /**
     * The type check runs before super.onAttach, so attaching to any other activity throws before
     * any attach work is done.
     */
    public void onAttach(Activity activity) {
        if (!(activity instanceof HolaBaseActivity)) {
            throw new IllegalStateException(getClass().getSimpleName() + " must be attached to a " +
                    HolaBaseActivity.class.getSimpleName());
        }
        mActivity = (HolaBaseActivity) activity;
        super.onAttach(activity);
    }

    public HolaBaseActivity getHolaActivity() {
        return mActivity;
    }

    /**
     * Returns false and shows nothing when there is no activity or the fragment is not added.
     * Otherwise it returns whatever the activity reports.
     */
    protected boolean displayErrors(SoapFaultError error) {

        return (mActivity != null && isAdded()) ? mActivity.displayErrors(error) : false;
    }

    /**
     * Dismissal is skipped when no Dialog exists, so calling this early or twice does nothing
     * instead of reaching the superclass.
     */
    @Override
    public void dismiss() {
        if (null != getDialog()) {
            super.dismiss();
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        if (null != getDialog()) {
            super.dismissAllowingStateLoss();
        }
    }

	public boolean isDialogVisible() {
		Dialog dialog = getDialog();
		if (dialog == null){
			return false;	
		}
		return dialog.isShowing();
	}
}
