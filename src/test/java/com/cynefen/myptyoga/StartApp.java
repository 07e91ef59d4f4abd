package com.cynefen.myptyoga;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the replacement backend, launches the launcher activity
 * under Robolectric and prints the screen it reaches with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.server();
        AppHost.launch();
        Activity screen = AppHost.next();
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println("Texts: " + AppHost.screen(screen));
    }
}
