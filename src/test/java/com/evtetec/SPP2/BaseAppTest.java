package com.evtetec.SPP2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import jp.co.disney.apps.paid_b.wmwaterapp.WMWActivity;
import jp.co.disney.apps.paid_b.wmwaterapp.WMWDisneyBootView;
import standin.GameServer;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class BaseAppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.restartProcess();
    }

    @Test
    public void theMissingBaseAppIsDownloadedAndInstalled() throws Exception {
        byte[] apk = new byte[5000];
        // The cast wraps, so the bytes run 0, 1 … 127, -128 … -1 and repeat (i = 256 gives 0); a
        // cut or shifted copy fails the array compare.
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        Files.write(new File(folder.getRoot(), "BaseApp.apk").toPath(), apk);
        // Built on port 0; the port actually used is read back through getPort.
        GameServer server = new GameServer(0, folder.getRoot(), "key");
        WMWDisneyBootView.urlBaseApp = "http://localhost:" + server.getPort() + "/BaseApp.apk";
        // A stale three-byte file already sits where the download is saved; the final compare
        // proves it is replaced, not appended to.
        Files.write(new File(app.getFilesDir(), "BaseApp.apk").toPath(), new byte[]{9, 9, 9});

        WMWActivity activity = Robolectric.buildActivity(WMWActivity.class).setup().get();
        // Taken right after setup, while the download runs, so the same dialog is checked later.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        ShadowActivity shadow = shadowOf(activity);
        // Waits for the install screen, the download's last step; the server is stopped only after
        // it.
        assertTrue(Host.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null));
        server.stop();
        // A completed download leaves the dialog at 100.
        assertEquals(100, progress.getProgress());

        ShadowActivity.IntentForResult install = shadow.getNextStartedActivityForResult();
        // The install's own request code, so its result is told apart from others.
        assertEquals(WMWDisneyBootView.REQUEST_INSTALL_BASE_APP, install.requestCode);
        assertEquals(Intent.ACTION_VIEW, install.intent.getAction());
        assertEquals("application/vnd.android.package-archive", install.intent.getType());
        // The install points at the app's files directory, where the bytes were written.
        assertTrue(install.intent.getData().toString().endsWith("/files/BaseApp.apk"));
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getFilesDir(), "BaseApp.apk").toPath()));
    }

    @Test
    public void aFailedDownloadAlertsThenEndsTheApp() throws Exception {
        GameServer server = new GameServer(0, folder.getRoot(), "key");
        WMWDisneyBootView.urlBaseApp = "http://localhost:" + server.getPort() + "/BaseApp.apk";
        // Stopped before the activity starts, so the download cannot connect.
        server.stop();

        WMWActivity activity = Robolectric.buildActivity(WMWActivity.class).setup().get();
        assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The app stays open while the alert is up; only the positive button ends it.
        assertFalse(activity.isFinishing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's queued work before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anInstalledBaseAppIsNotDownloaded() {
        Host.installBaseApp(app);

        Robolectric.buildActivity(WMWActivity.class).setup();

        // No dialog at all means no download was started.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theBaseAppsResultsAreShown() throws Exception {
        Host.installBaseApp(app);
        WMWActivity activity = Robolectric.buildActivity(WMWActivity.class).setup().get();

        // A broadcast with no extras shows no toast.
        app.sendBroadcast(new Intent(app, ListenResultReceive.class));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        // resultBroascastWitch 3 with a file name toasts the success text and keeps the app
        // running.
        app.sendBroadcast(new Intent(app, ListenResultReceive.class)
                .putExtra("resultBroascastWitch", 3).putExtra("resultXMLBroascast", "assets.zip"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Download successful: assets.zip", ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());

        // resultBroascastWitch 1 toasts the message as it is and finishes the app.
        app.sendBroadcast(new Intent(app, ListenResultReceive.class)
                .putExtra("resultBroascastWitch", 1).putExtra("resultXMLBroascast", "new version"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("new version", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
