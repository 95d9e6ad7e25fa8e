package it.garsatix.radiodeejay.host;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric with the server stand-in running and named in the setting {@code garsatix.server}
 * before the app's Application is created.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            // Set in the constructor, before any Application is created, because the app reads the
            // property when it starts.
            System.setProperty("garsatix.server", AppHost.serverUrl());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}
