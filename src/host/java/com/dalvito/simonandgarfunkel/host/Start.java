package com.dalvito.simonandgarfunkel.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs the app on the Robolectric host (StartScreen), with the radio-server
 * stand-in on localhost, doing the steps given in the system property "steps"
 * (comma-separated, see StartScreen), printing the screen after each one.
 */
public final class Start {
    public static void main(String[] args) throws Exception {
        // Run as a JUnit test so that Robolectric's runner sets up the Android environment.
        Result result = JUnitCore.runClasses(StartScreen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric's main thread is not a daemon.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
