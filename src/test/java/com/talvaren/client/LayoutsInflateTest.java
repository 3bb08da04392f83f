package com.talvaren.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every layout of the app inflates with the classes it names, into a plain parent of an activity
 * with the app theme.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsInflateTest {

	/** A plain host with the app theme; it can hold the fragments a layout embeds. */
	public static class Host extends SherlockFragmentActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			setTheme(R.style.Theme_Hola);
			super.onCreate(savedInstanceState);
		}
	}

	/**
	 * Layouts whose embedded fragment calls back its own activity: they are checked through that
	 * activity's setContentView, by the id of a view of the fragment.
	 */
	private static final Map<String, Object[]> OWN_HOST = new HashMap<String, Object[]>();
	static {
		OWN_HOST.put("activity_changepassword", new Object[] {
				"com.talvaren.client.ui.activity.ChangePasswordActivity", R.id.changepassword_btn_change });
		OWN_HOST.put("activity_defaultsmsapp", new Object[] {
				"com.talvaren.client.ui.activity.DefaultSMSAppActivity", R.id.fragment_defaultsms_prompt });
	}

	/**
	 * CustomAutoCompleteTextView takes a ConversationActivity as its context, so here it is checked
	 * to be an AutoCompleteTextView and stands as a plain one.
	 */
	private static final String AUTO_COMPLETE = "com.talvaren.client.widget.CustomAutoCompleteTextView";

	@Test
	public void everyLayoutInflates() throws Exception {
		final Activity host = Robolectric.buildActivity(Host.class).setup().get();
		final LayoutInflater inflater = host.getLayoutInflater().cloneInContext(host);
		inflater.setFactory2(new LayoutInflater.Factory2() {
			@Override
			public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
				if (!AUTO_COMPLETE.equals(name)) {
					// Left to the activity, which makes the embedded fragments.
					return host.onCreateView(parent, name, context, attrs);
				}
				try {
					if (!AutoCompleteTextView.class.isAssignableFrom(Class.forName(name))) {
						throw new IllegalStateException(name + " is not an AutoCompleteTextView");
					}
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				return new AutoCompleteTextView(context, attrs);
			}

			@Override
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				return onCreateView(null, name, context, attrs);
			}
		});

		List<String> failed = new ArrayList<String>();
		int count = 0;
		for (Field f : R.layout.class.getFields()) {
			String name = f.getName();
			if (name.startsWith("abs__") || name.startsWith("sherlock_")) {
				continue; // ActionBarSherlock's own
			}
			count++;
			try {
				if (OWN_HOST.containsKey(name)) {
					Object[] own = OWN_HOST.get(name);
					@SuppressWarnings("unchecked")
					Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName((String) own[0]);
					Activity activity = Robolectric.buildActivity(cls).create().get();
					assertNotNull(name, activity.findViewById((Integer) own[1]));
				} else {
					assertNotNull(name, inflater.inflate(f.getInt(null), new FrameLayout(host), false));
				}
			} catch (Throwable t) {
				Throwable cause = t;
				while (cause.getCause() != null) {
					cause = cause.getCause();
				}
				failed.add(name + ": " + cause);
			}
		}
		assertTrue("no layouts", count > 0);
		assertTrue(failed.size() + " of " + count + " layouts fail:\n" + join(failed), failed.isEmpty());
	}

	private static String join(List<String> lines) {
		StringBuilder sb = new StringBuilder();
		for (String l : lines) {
			sb.append(l).append('\n');
		}
		return sb.toString();
	}
}
