package android.support.v4.view.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talvaren.client.ui.HolaBaseActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * The platform PreferenceFragment on the support-v4 Fragment: shows a hierarchy of Preferences
 * from an XML resource in a list. PreferenceManager's hidden members are reached by reflection.
 */
public abstract class PreferenceFragment extends Fragment {

    private static final String PREFERENCES_TAG = "android:preferences";

    /**
     * The first request code the PreferenceManager hands to its preferences.
     */
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;
    private ListView mList;
    private boolean mHavePrefs;
    private boolean mInitDone;

    private final Handler mHandler = new Handler();

    private final Runnable mBindPreferences = new Runnable() {
        @Override
        public void run() {
            bindPreferences();
        }
    };

    /**
     * Interface that the host activity can implement to handle preferences that name a fragment.
     */
    public interface OnPreferenceStartFragmentCallback {
        boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref);
    }

    /**
     * The host as a HolaBaseActivity, or null while detached.
     */
    public HolaBaseActivity getHolaActivity() {
        return (HolaBaseActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Constructor<PreferenceManager> constructor = PreferenceManager.class
                    .getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            mPreferenceManager = constructor.newInstance(getActivity(), FIRST_REQUEST_CODE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new ListView(getActivity());
        mList.setId(android.R.id.list);
        return mList;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mHavePrefs) {
            bindPreferences();
        }
        mInitDone = true;
        if (savedInstanceState != null) {
            Bundle container = savedInstanceState.getBundle(PREFERENCES_TAG);
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            if (container != null && preferenceScreen != null) {
                preferenceScreen.restoreHierarchyState(container);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setOnPreferenceTreeClickListener(newTreeClickListener());
    }

    @Override
    public void onStop() {
        super.onStop();
        invoke("dispatchActivityStop", new Class<?>[0]);
        setOnPreferenceTreeClickListener(null);
    }

    @Override
    public void onDestroyView() {
        mList = null;
        mHandler.removeCallbacks(mBindPreferences);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        invoke("dispatchActivityDestroy", new Class<?>[0]);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            Bundle container = new Bundle();
            preferenceScreen.saveHierarchyState(container);
            outState.putBundle(PREFERENCES_TAG, container);
        }
    }

    /**
     * Hands the result to the preference that started the activity, such as a ringtone picker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        invoke("dispatchActivityResult", new Class<?>[] { int.class, int.class, Intent.class },
                requestCode, resultCode, data);
    }

    /**
     * Inflates the XML resource and adds its hierarchy to the current preference hierarchy.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        PreferenceScreen screen = (PreferenceScreen) invoke("inflateFromResource",
                new Class<?>[] { Context.class, int.class, PreferenceScreen.class },
                getActivity(), preferencesResId, getPreferenceScreen());
        setPreferenceScreen(screen);
    }

    /**
     * Finds a Preference by its key, or null.
     */
    public Preference findPreference(CharSequence key) {
        if (mPreferenceManager == null) {
            return null;
        }
        return mPreferenceManager.findPreference(key);
    }

    private PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) invoke("getPreferenceScreen", new Class<?>[0]);
    }

    private void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        Boolean changed = (Boolean) invoke("setPreferences", new Class<?>[] { PreferenceScreen.class },
                preferenceScreen);
        if (changed && preferenceScreen != null) {
            mHavePrefs = true;
            if (mInitDone) {
                mHandler.removeCallbacks(mBindPreferences);
                mHandler.post(mBindPreferences);
            }
        }
    }

    private void bindPreferences() {
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null && mList != null) {
            try {
                Method bind = PreferenceScreen.class.getDeclaredMethod("bind", ListView.class);
                bind.setAccessible(true);
                bind.invoke(preferenceScreen, mList);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A PreferenceManager.OnPreferenceTreeClickListener, a hidden interface: a preference naming a
     * fragment goes to the host's OnPreferenceStartFragmentCallback.
     */
    private Object newTreeClickListener() {
        final Class<?> listenerClass = getTreeClickListenerClass();
        return Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[] { listenerClass },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if ("onPreferenceTreeClick".equals(method.getName())) {
                            return onPreferenceTreeClick((Preference) args[1]);
                        }
                        // equals, hashCode and toString of the listener itself
                        return method.invoke(this, args);
                    }
                });
    }

    private boolean onPreferenceTreeClick(Preference preference) {
        if (preference.getFragment() != null && getActivity() instanceof OnPreferenceStartFragmentCallback) {
            return ((OnPreferenceStartFragmentCallback) getActivity()).onPreferenceStartFragment(this, preference);
        }
        return false;
    }

    private void setOnPreferenceTreeClickListener(Object listener) {
        invoke("setOnPreferenceTreeClickListener", new Class<?>[] { getTreeClickListenerClass() }, listener);
    }

    private static Class<?> getTreeClickListenerClass() {
        try {
            return Class.forName(PreferenceManager.class.getName() + "$OnPreferenceTreeClickListener");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Calls a hidden PreferenceManager method.
     */
    private Object invoke(String name, Class<?>[] types, Object... args) {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(mPreferenceManager, args);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }
}
