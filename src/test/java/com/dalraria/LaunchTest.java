package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import app.common.AppUtils;

import com.lightwan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric runs the app in the JVM, so the launcher intent, prefs and started activities come
 * from one simulated process.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstRunAsksForConsentThenReturnsToLogin() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher entry must be the login screen, because the whole flow below starts from
        // the intent that entry receives.
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        Intent privacy = shadowOf(login).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());

        PrivacyActivity consent = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get();
        consent.findViewById(R.id.btn_accept).performClick();
        // Accepting stores both flags as strings, and only then hands back to login with
        // privacyReturn set.
        assertEquals("0", AppUtils.getPref("FIRSTRUNNING", ""));
        assertEquals("1", AppUtils.getPref("ACCEPTPOLICY", ""));
        Intent back = shadowOf(consent).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("privacyReturn", false));
    }
}
