/*
 * Offers sending methods in one of two modes, chosen by the ordering flag in the arguments. In
 * ordering mode a drag-sort list lets the user reorder methods, and OK saves that order through
 * SendingMethod.setSendingMethodPriority. In selection mode tapping a row passes the row id to the
 * listener as the method and closes the dialog. All public factories pass their values to the
 * private four-argument newInstance.
 */
package com.talvaren.client.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talvaren.client.R;
import com.talvaren.client.entity.SendingMethod;
import com.talvaren.client.ui.adapter.MethodOrderListAdapter;
import com.talvaren.client.ui.adapter.MethodSelectionListAdapter;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

public class MethodSelectionDialog extends HolaBaseDialog {

	protected static final String TAG = "MethodSelectionDialog";

	protected static final boolean LOCAL_DEBUG = false;

	public static final String FM_TAG = MethodSelectionDialog.class.getSimpleName();

	private static final String EXTRAS_PRESELECTED_METHOD = "preselected_method";
    private static final String EXTRAS_FREE_ENABLED = "free_enabled";
	private static final String EXTRAS_INVITE_ENABLED = "invite_enabled";
	private static final String EXTRAS_ORDERING_ENABLED = "ordering_enabled";

	/**
	 * Assigned in onCreateDialog. The drop listener and saveItemList read it, so neither works
	 * before the dialog is built.
	 */
	DragSortListView list;

	/**
	 * Optional; used only in selection mode.
	 */
	private OnMethodSelectedListener mListener;
	
	

	public static interface OnMethodSelectedListener {
		public void onMethodSelected(int method);
	}

	public MethodSelectionDialog() {

	}

	public static MethodSelectionDialog newInstance(boolean isFreeEnabled, boolean canInvite) {
		return newInstance(null, isFreeEnabled, canInvite);
	}


    public static MethodSelectionDialog newInstance(final boolean isFreeEnabled, final boolean canInvite, final boolean canReorderList) {
        return newInstance(null, isFreeEnabled, canInvite, canReorderList);
    }

    /**
     * Creates new instance of {@link MethodSelectionDialog} with the preselected item in the list
     */
    public static MethodSelectionDialog newInstance(final Integer preselectedMethod,  final boolean isFreeEnabled, final boolean canInvite) {
		return newInstance(preselectedMethod, isFreeEnabled, canInvite, false);
	}

    /**
     * The preselected method is written only when it is non-null, so its presence in the bundle is
     * what turns on preselection. Ordering mode can be reached only through the three-boolean
     * overload, which passes no preselected method.
     */
    private static MethodSelectionDialog newInstance(final Integer preselectedMethod, final boolean isFreeEnabled,  final boolean canInvite, final boolean canReorderList) {
		MethodSelectionDialog dialog = new MethodSelectionDialog();
		Bundle extras = new Bundle();
		if (null != preselectedMethod) {
            extras.putInt(EXTRAS_PRESELECTED_METHOD, preselectedMethod);
        }
        extras.putBoolean(EXTRAS_FREE_ENABLED, isFreeEnabled);
		extras.putBoolean(EXTRAS_INVITE_ENABLED, canInvite);
		extras.putBoolean(EXTRAS_ORDERING_ENABLED, canReorderList);
		dialog.setArguments(extras);
		return dialog;
	}

	/**
	 * getInputAdapter returns the adapter passed to setAdapter rather than the list's header and
	 * footer wrapper, so the instanceof check can find MethodOrderListAdapter. In selection mode
	 * nothing is saved.
	 */
	protected void saveItemList() {
		DragSortListView list = this.list;
		final ListAdapter adapter = list.getInputAdapter();
		if(adapter instanceof MethodOrderListAdapter) {
			ArrayList<Integer> methods = ((MethodOrderListAdapter) adapter).getMethods();
			SendingMethod.setSendingMethodPriority(getActivity(), methods);	
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View view = getActivity().getLayoutInflater().inflate(
				R.layout.fragment_method_order, null, false);

		list = (DragSortListView) view.findViewById(R.id.method_list);

		boolean isOrderingEnabled = getArguments().getBoolean(EXTRAS_ORDERING_ENABLED);
		// Without a preselected key, -1 is passed to the selection adapter.
		boolean checkboxes = getArguments().containsKey(EXTRAS_PRESELECTED_METHOD);
		int preselectedMethod = -1;
		if (checkboxes) {
			preselectedMethod = getArguments().getInt(EXTRAS_PRESELECTED_METHOD);
		}
		boolean isFreeEnabled = getArguments().getBoolean(EXTRAS_FREE_ENABLED);
		boolean isInviteEnabled = getArguments().getBoolean(EXTRAS_INVITE_ENABLED);
		
		// In ordering mode the list uses CHOICE_MODE_NONE, dragging is enabled, and order changes
		// go through onDrop.
		if (isOrderingEnabled) {
			builder.setTitle(R.string.priority_sending_method);

			DragSortController mController  = buildController(list);
			list.setDragEnabled(true);

			list.setDropListener(onDrop);
			list.setChoiceMode(ListView.CHOICE_MODE_NONE);
            MethodOrderListAdapter adapter = new MethodOrderListAdapter(getActivity(), isFreeEnabled, isInviteEnabled);

			
			
            // A header row built by the adapter is added only when free sending is disabled. A
            // footer is always added.
            if(!isFreeEnabled) {
	            View headerView = adapter.createHeaderView(SendingMethod.newInstance(getActivity(), 2), isFreeEnabled);
	            list.addHeaderView(headerView);
            }
            View footerView = adapter.createFooterView();
            list.addFooterView(footerView);
						
			// The same controller must serve as both the float view manager and the touch listener
			// for drag handles to start drags.
			list.setFloatViewManager(mController);
			list.setOnTouchListener(mController);
			list.setAdapter(adapter);
            // The order is saved only when OK is pressed; any other way of closing the dialog
            // discards the drags.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    saveItemList();
                }
            });
        } else {
			// preselectedMethod is -1 when none was given.
			MethodSelectionListAdapter adapter = new MethodSelectionListAdapter(getActivity(),
					isFreeEnabled, isInviteEnabled, preselectedMethod);
            list.setAdapter(adapter);
			list.setOnItemClickListener(new MethodSelectionDialogOnItemClickListener());
			builder.setTitle(R.string.send_via);
		}



		
		builder.setView(view);

		AlertDialog dialog = builder.create();


		return dialog;

	}

    public void setOnMethodSelectedListener(OnMethodSelectedListener listener) {
        mListener = listener;
	}

    /**
     * Drops onto the same position, or drops before the list exists, leave the adapter unchanged.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (list != null && from != to) {
                final ListAdapter adapter = list.getInputAdapter();
				if(adapter instanceof MethodOrderListAdapter) {
					((MethodOrderListAdapter) adapter).drop(from, to);
				}
			}
		}
	};

    /**
     * Drags start from the view with id drag_handle. Removal by swipe is off and sorting is on.
     */
    public DragSortController buildController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.drag_handle);

        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(1);
        return controller;
    }

    class MethodSelectionDialogOnItemClickListener implements
    	AdapterView.OnItemClickListener {
    	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(mListener != null){
				// The row id is narrowed from long to int and used directly as the method value.
				int methodSelected = (int) id;
                mListener.onMethodSelected(methodSelected);
			}
			// The dialog closes even when no listener is set.
			getDialog().dismiss();
		}

    }
}
