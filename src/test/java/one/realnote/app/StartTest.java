package one.realnote.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import one.realnote.app.ReactNativeInterface.RealnoteLogger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J40: the process and the activity start as the host starts them, and the bridge's modules exist. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityCompletesStartupAndHandsModulesToTheBridge() throws Exception {
        AppHarness host = AppHarness.start();
        try {
            assertTrue(host.activity.startupComplete);
            assertNotNull(host.manager());
            assertNotNull(host.context.getNativeModule(RealnoteLogger.class));
            assertTrue(host.resolve("RNcreateGuid").matches("\"[0-9a-f-]{36}\""));
        } finally {
            host.stop();
        }
    }
}
