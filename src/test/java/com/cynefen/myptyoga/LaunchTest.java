/*
 * Checks that launching the app with no account signed in finishes the first activity and moves
 * straight on to the login screen, starting from a host cleared by AppHost.reset.
 */
package com.cynefen.myptyoga;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cynefen.myptyoga.ui.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @Test
    public void launcherOpensLoginWithNoAccount() throws Exception {
        Activity loading = AppHost.launch();
        assertTrue(loading.isFinishing());
        assertTrue(AppHost.next() instanceof LoginActivity);
    }
}
