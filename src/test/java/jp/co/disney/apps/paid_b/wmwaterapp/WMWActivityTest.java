/*
 * Checks one full start of WMWActivity under Robolectric, with the base app installed and the
 * store bound as the device's billing service. It expects billing to report IAP as available, the
 * Swrve session to open with a user update, and the boot view to be the first child of the content
 * view.
 */
package jp.co.disney.apps.paid_b.wmwaterapp;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ViewGroup;

import com.evtetec.common.BaseActivity;
import com.swrve.sdk.Swrve;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class WMWActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.restartProcess();
    }

    @Test
    public void startSetsUpBillingOpensTheSessionAndShowsTheBootView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.installBaseApp(app);
        Host.installStore(app);

        WMWActivity activity = Robolectric.buildActivity(WMWActivity.class).setup().get();

        // Billing set-up finishes asynchronously, so the main looper is idled until the
        // availability line is logged.
        assertTrue(Host.idleUntil(() -> Host.logged(BaseActivity.TAG, "notifyIAPAvailability true")));
        assertTrue(Host.logged(Swrve.TAG, "session_start"));
        assertTrue(Host.logged(Swrve.TAG, "user_update"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof WMWDisneyBootView);
    }
}
