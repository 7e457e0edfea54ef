package standin;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import jp.co.disney.apps.paid_b.wmwaterapp.WMWActivity;
import jp.co.disney.apps.paid_b.wmwaterapp.WMWDisneyBootView;

/**
 * Starts the app as its host would: WMWActivity launched under Robolectric, the store stand-in as
 * the device's store, the game's server stand-in serving the base-app download. The app runs until
 * it asks to install the base app, then closes. Not a test: run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        File folder = Files.createTempDirectory("game-server").toFile();
        Files.write(new File(folder, "BaseApp.apk").toPath(), new byte[4096]);
        GameServer server = new GameServer(0, folder, "verify-key");
        WMWDisneyBootView.urlBaseApp = "http://localhost:" + server.getPort() + "/BaseApp.apk";
        Host.installStore(RuntimeEnvironment.getApplication());

        ActivityController<WMWActivity> app = Robolectric.buildActivity(WMWActivity.class).setup();
        Host.idleUntil(() -> shadowOf(app.get()).peekNextStartedActivityForResult() != null);
        System.out.println("Started for result: " + shadowOf(app.get()).getNextStartedActivityForResult().intent);

        app.pause().stop().destroy();
        server.stop();
    }
}
