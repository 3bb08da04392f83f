/*
 * Shows a frameless, non-modal panel of pages from KeyBoardPagesAdapter, placed against a view
 * that the caller names by ID, and dismisses it when the soft keyboard shrinks. newInstance stores
 * the view ID. onCreate finds that view in the parent fragment or the activity, registers the
 * victim layout listener on it and measures a default height from the smiley grid. victim records
 * the keyboard height on each global layout pass. onStart then uses that height and the attached
 * view's bounds to set the window flags, size and position. The selection callback and the cancel
 * listener may be set before or after the adapter and dialog exist.
 */
package com.talvaren.client.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.talvaren.client.R;
import com.talvaren.client.ui.adapter.KeyBoardPagesAdapter;
import com.talvaren.client.util.DeviceUtils;
import com.talvaren.client.util.HolaUIUtils;
import com.talvaren.client.util.SmileyParser;
import com.talvaren.client.util.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class ExtrasKeyboardDialog extends HolaBaseDialog {
    /**
     * View the panel is placed against. Its tree observer holds victim, so replace it only through
     * setAttachedView.
     */
    private View attachedView;
    private ViewPager pager;
    private ExtrasKeyboardInterface mCallback;

    private boolean isKeyBoardVisible = false;
    /**
     * Gap between the root view's height and the bottom of the visible frame, taken at the last
     * layout pass; -1 before the first pass.
     */
    private int keyboardHeight = -1;
    /**
     * Height from measureSmileyGridHeight, used while the keyboard is hidden.
     */
    private int defaultHeight;

    ViewTreeObserver.OnGlobalLayoutListener victim = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            // Dismiss dialog on keyboard dismiss.
            Rect r = new Rect();

            //r will be populated with the coordinates of your view that area still visible.
            attachedView.getWindowVisibleDisplayFrame(r);

            final int screenHeight = attachedView.getRootView().getHeight();
            // The part of the root view below the visible frame is taken as the keyboard height.
            // For example, a 1920 px root with a visible bottom of 1100 gives 820.
            final int heightDifference = screenHeight - r.bottom;

            // A drop of more than 50 px since the last pass counts as the keyboard closing. Going
            // from 820 to 0 dismisses, but the first pass, starting from -1, never does.
            if(keyboardHeight-heightDifference > 50 && isAdded()){
                dismiss();
            }
            keyboardHeight = heightDifference;
            // More than 100 px of hidden height counts as the keyboard being visible.
            isKeyBoardVisible = keyboardHeight>100;
        }
    };

    private KeyBoardPagesAdapter mAdapter;


    protected static final String TAG = ExtrasKeyboardDialog.class.getSimpleName();
    private static final String KEY_VIEW_ID = "com.talvaren.client.attachingviewID";

    private static final boolean DEBUG = false;

    private DialogInterface.OnCancelListener mOnCancelListener;

    /**
     * Creates the dialog with no arguments, so onCreate looks up no view.
     */
    public static ExtrasKeyboardDialog newInstance() {
        return newInstance(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // After detaching, the private mChildFragmentManager field of Fragment is set to null
            // by reflection. If that field is absent or cannot be written, onDetach throws a
            // RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);


        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static ExtrasKeyboardDialog newInstance(View attachingView){
        ExtrasKeyboardDialog fragment = new ExtrasKeyboardDialog();
        // Only the view's ID is stored, and the view is looked up again on creation. The ID must
        // therefore be findable from the parent fragment or the activity.
        if(attachingView !=null) {
            final Bundle extras = new Bundle();
            extras.putInt(KEY_VIEW_ID, attachingView.getId());
            fragment.setArguments(extras);
        }
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the default dialog frame and keeps the current theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, getTheme());
        // A view attached before onCreate is kept; otherwise the view is looked up from the stored
        // ID and attached.
        if(attachedView == null)
            localeAttachedView(true);

        // Measured after the view is attached, because the height depends on the view's width.
        defaultHeight = measureSmileyGridHeight();

    }

    private int measureSmileyGridHeight() {
        Resources res = getResources();
        int maxHeight = res.getDimensionPixelSize(R.dimen.extras_manager_height);
        int calculatedHeight = maxHeight;
        int paddings = res.getDimensionPixelSize(R.dimen.smiley_fragment_vertical_padding);

        // With no attached view, the maximum height is returned unchanged.
        Rect attached = getAttachedViewDimensions();

        if(attached != null){
            int columnWidth = res.getDimensionPixelSize(R.dimen.smiley_panel_width);
            Rect rect = getAttachedViewDimensions();
            // The grid's usable width is the view's width minus the padding on both sides. A 1080
            // px view with 24 px padding and 120 px columns fits 8 per row, so 40 smileys need 5
            // rows. The height is then 5 panel heights plus the status bar, capped at maxHeight.
            int screensize = rect.right - rect.left - 2 * paddings;
            int per_row_count = screensize / columnWidth;
            int item_count = (int) Math.ceil((double) SmileyParser.getInstance().getSmileyCount() / per_row_count);
            calculatedHeight = (res.getDimensionPixelSize(R.dimen.smiley_panel_height) * item_count) + Utils.getStatusBarHeight(getActivity());

            if(calculatedHeight > maxHeight)
                calculatedHeight = maxHeight;
        }

        return calculatedHeight;
    }

    private View localeAttachedView(boolean andAttach) {

    	// Without arguments nothing is looked up and null is returned.
    	if(getArguments()!=null){
	    	Integer viewID = getArguments().getInt(KEY_VIEW_ID);
	    	if(viewID != null){
                View view;
	    		// Searches the parent fragment's view when nested, otherwise the whole activity.
	    		// The result may be null if the ID is not in that hierarchy.
	    		if(getParentFragment()!=null){
	    			view = getParentFragment().getView().findViewById(viewID);
	    		}else{
	    			view = getActivity().findViewById(viewID);
	    		}
                if(andAttach){
                    setAttachedView(view);
                }
                return view;
	    	}
    	}
        return null;
    }

    @SuppressLint("NewApi")
	public void setAttachedView(View val){

		// Removes victim from the old view's observer first, using the Jelly Bean method or the
		// older one. A replaced view then no longer triggers dismissal.
		if(attachedView !=null){
			if(DeviceUtils.hasJellyBean()){
				attachedView.getViewTreeObserver().removeOnGlobalLayoutListener(victim);
			}else{
				attachedView.getViewTreeObserver().removeGlobalOnLayoutListener(victim);
			}
			attachedView = null;
		}
		attachedView = val;

		// Passing null detaches the panel from any view and adds no listener.
		if(attachedView!=null){
			ViewTreeObserver vto = attachedView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(victim);
		}

    }

    public final View getAttachedView(){
        return attachedView;
    }

    public final boolean isKeyBoardVisible() {
        return isKeyBoardVisible;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Flags are set before positioning, and both steps run on every start, so the current
        // keyboard state is applied again.
        fixDialogFlags();
        fixDialogPositionandDimensions();
    }

    private void fixDialogFlags(){
        final Window window = getDialog().getWindow();
        // NOT_TOUCH_MODAL lets touches outside reach the windows behind, and nothing behind is
        // dimmed. An outside touch does not cancel the dialog, but a cancel does, and it calls
        // mOnCancelListener.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(true);
        getDialog().setOnCancelListener(mOnCancelListener);
    }

    public void setOnActionsSelectedListener(ExtrasKeyboardInterface listener){
        mCallback = listener;
        // Forwards to the adapter only once onCreateView has built it; otherwise onCreateView
        // passes mCallback on later.
        if(mAdapter != null) {
            mAdapter.setOnActionSelectedListener(listener);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View view = inflater.inflate(R.layout.extraskeyboard_layout, container, false);
        pager = (ViewPager)view.findViewById(R.id.keyboardextras_viewpager);
        // Only page 0 is listed, so the pager shows a single page, hosted as a child fragment of
        // this dialog.
        List<Integer> pageOrder = new ArrayList<Integer>();
        pageOrder.add(0);
        mAdapter = new KeyBoardPagesAdapter(getChildFragmentManager(), pageOrder);
        pager.setAdapter(mAdapter);
        mAdapter.setOnActionSelectedListener(mCallback);
        return view;
    }

    private void fixDialogPositionandDimensions() {

        Rect attached = getAttachedViewDimensions();

        // Without an attached view the window keeps its default layout.
        if(attached!= null){
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();

            wlp.width = attached.right - attached.left;
            // With the keyboard up, the panel spans the full width starting at the bottom of the
            // attached view, and it is as tall as the last measured keyboard height.
            if(isKeyBoardVisible){
                wlp.gravity = Gravity.LEFT | Gravity.TOP;
                wlp.y = attached.bottom;
                wlp.height = keyboardHeight;
                wlp.x = 0;
                wlp.width = WindowManager.LayoutParams.MATCH_PARENT;


            }else{
                wlp.width = attached.right - attached.left;
                wlp.x = attached.left;
                wlp.gravity = Gravity.LEFT | Gravity.TOP;
                // Otherwise it sits directly above the view: y is the view's top minus the panel
                // height minus the status bar. With top 1500, height 600 and a 75 px bar, y is
                // 825.
                int statusBarHeight = Utils.getStatusBarHeight(getActivity());
                int actionbarheight = 0;
                if(getHolaActivity().getSupportActionBar()!=null)
                    actionbarheight = getSherlockActivity().getSupportActionBar().getHeight();
                wlp.height = defaultHeight;
                wlp.y = attached.top - wlp.height - statusBarHeight;
                // If the panel would rise above the action bar, it is pinned just below the bar
                // and shrunk to fill the gap. With top 700, bar 75 and action bar 168, y becomes
                // 168 and the height 700 - 75 - 168 = 457.
                if(wlp.y < actionbarheight){
                    wlp.y = actionbarheight;
                    wlp.height = attached.top - statusBarHeight - wlp.y;

                }
            }

            window.setAttributes(wlp);

        }
    }

    /**
     * Logs the attached view's bounds and the window's layout. It needs an attached view and an
     * existing dialog.
     */
    void dumpPosition(){
        Rect rect = getAttachedViewDimensions();
        Log.i(TAG, "Attached view @ : [" + rect.left + "," + rect.top + "](left,top)");

        int width = rect.right - rect.left;
        int height = rect.bottom - rect.top;

        Log.i(TAG, "Attached view : ["+width+","+height+"](width,height)");

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        Log.i(TAG, "Dialog is being displayed at: ["+params.x+","+params.y+"]");
        Log.i(TAG, "width: "+params.width);
        Log.i(TAG, "height: "+params.height);
        Log.i(TAG, "Keyboard is: "+(isKeyBoardVisible?"visible":"hidden"));
    }


    private Rect getAttachedViewDimensions(){
         Rect rect = HolaUIUtils.getViewDimensions(getAttachedView());
         return rect;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener){
        // The listener is kept for fixDialogFlags and also set directly when the dialog already
        // exists, so it applies whether it is set before or after onStart.
        mOnCancelListener = listener;
        Dialog dialog = getDialog();
        if(dialog != null){
            dialog.setOnCancelListener(listener);
        }
    }

    /**
     * Callbacks from the pages for inserting and removing text, each given the page fragment that
     * raised it.
     */
    public interface ExtrasKeyboardInterface {
        public void onTextSelected(Fragment from, String text);
        public void onTextRemoved(Fragment from, int requestCode);
    }

}
