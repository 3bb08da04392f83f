/*
 * Hosts an upgrade flow that shows either an enable-SMS screen or the upgrade screen for a target
 * version, depending on MessagingUtils.isDefaultSmsAppNotifier. Each resume and each onSMSEnabled
 * callback calls updateFragment, which replaces the container with the matching fragment. The
 * target version comes from the launch Intent and is carried across recreation through the saved
 * state. A static flag, set by scheduleUpgrade and cleared in onSyncFinished, is shared by all
 * instances and feeds shouldUpgrade.
 */
package com.talvaren.client.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.talvaren.client.R;
import com.talvaren.client.ui.HolaBaseActivity;
import com.talvaren.client.ui.fragment.EnableDefaultSMSFragment;
import com.talvaren.client.ui.fragment.TwoBaseUpgradeFragment;
import com.talvaren.client.util.MessagingUtils;

public class TwoBaseUpgradeActivity extends HolaBaseActivity implements EnableDefaultSMSFragment.Callback,
        TwoBaseUpgradeFragment.Callback {

    public static final boolean DEBUG = false;

    public static final String EXTRA_VERSION_TO_UPGRADE_TO = "com.talvaren.client.upgraded_to";

    private static final String KEY_VERSION_UPGRADING_TO = "version_upgrading_to";

    private static final String UPGRADE_FRAGMENT = "UPGRADE_FRAGMENT";

    private static final String ENABLE_SMS_FRAGMENT = "ENABLE_SMS_FRAGMENT";

    /**
     * Static, so it outlives any one activity; scheduleUpgrade sets it, and onSyncFinished resets
     * it to DEBUG, which is false.
     */
    private static boolean mShouldUpgrade = false;

    private int mUpgradingTo = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upgrade);

        if (savedInstanceState == null) {
            // Set to -1 when the launcher gave no target version.
            mUpgradingTo = getIntent().getIntExtra(EXTRA_VERSION_TO_UPGRADE_TO, -1);
        } else {
            mUpgradingTo = savedInstanceState.getInt(KEY_VERSION_UPGRADING_TO);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        updateFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_VERSION_UPGRADING_TO, mUpgradingTo);
    }

    public static boolean shouldUpgrade(Context c) {
        // With DEBUG false, this is simply the scheduled flag OR the fragment's own check.
        return (DEBUG ? true : mShouldUpgrade) || TwoBaseUpgradeFragment.shouldUpgrade(c);
    }

    public static boolean isUpgrading(Context c) {
        return TwoBaseUpgradeFragment.isUpgrading(c);
    }

    @Override
    public void onBackPressed() {
        Fragment upgradeFragment = getSupportFragmentManager().findFragmentByTag(UPGRADE_FRAGMENT);
        // back is only allowed from the upgrade screen while no upgrade is running
        if (upgradeFragment != null && !isUpgrading(this)) {
            super.onBackPressed();
        }
    }

    public static void scheduleUpgrade() {
        mShouldUpgrade = true;
    }

    @Override
    public void onSMSEnabled() {
        updateFragment();
    }

    @Override
    public void onSyncFinished() {
        mShouldUpgrade = DEBUG;
        setResult(RESULT_OK);
        finish();
    }

    private void updateFragment() {
        // Skips the transaction once finish has been called, for example right after
        // onSyncFinished.
        if(!isFinishing()) {
        Fragment frag;
        String tag;

        if (MessagingUtils.isDefaultSmsAppNotifier(this)) {
            // A new fragment instance is built on every call, so each resume replaces the shown
            // fragment even when its type has not changed.
            frag = TwoBaseUpgradeFragment.newInstance(mUpgradingTo);
            tag = UPGRADE_FRAGMENT;
        } else {
            frag = EnableDefaultSMSFragment.newInstance();
            tag = ENABLE_SMS_FRAGMENT;
        }

        FragmentManager mgr = getSupportFragmentManager();
        FragmentTransaction trans = mgr.beginTransaction();
        trans.replace(R.id.fragment_container, frag, tag);
        trans.commit();
        }
    }
}
