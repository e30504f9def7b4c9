/*
 * Stand-in for the app's backend (test scope): starts the backend replacement before Robolectric sets up each test's
 * application, so that util/ACUtility, which reads the system property welvebex.server once as it loads, finds it set.
 * Registered for Robolectric in META-INF/services (stubs/server/data, on the test class path).
 */
package com.welvebex.stub;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public class StubServerPlugin implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        StubServer.shared();
    }
}
