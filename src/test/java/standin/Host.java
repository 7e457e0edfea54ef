package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.evtetec.dcpi.swrveutils.SwrveUtilsInfo;
import com.evtetec.dcpi.swrveutils.SwrveUtilsPlugin;
import com.melrenix.swrvemanager.SwrveManager;
import com.swrve.sdk.SwrveSDK;

import jp.co.disney.apps.paid_b.wmwaterapp.WMWDisneyBootView;

import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The host's part for runs and tests under Robolectric: makes the store stand-in the device's
 * store, waits on the main looper, reads the log, and clears what a process restart would clear.
 */
public class Host {

    /** Makes a store with two products the device's store, as the billing client finds it. */
    public static StandInStore installStore(Application app) throws Exception {
        StandInStore store = new StandInStore(app);
        store.addProduct("2206619", "$0.99", "Coins");
        store.addProduct("level_pack", "$1.99", "Level pack");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = StandInStore.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", StandInStore.class.getName()), store);
        return store;
    }

    /** Installs the base app, so the boot view does not download it. */
    public static void installBaseApp(Application app) {
        PackageInfo baseApp = new PackageInfo();
        baseApp.packageName = WMWDisneyBootView.packageBaseApp;
        shadowOf(app.getPackageManager()).installPackage(baseApp);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(5);
        }
        return false;
    }

    /** Whether a line under the tag contains the text. */
    public static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    /** Clears the app's static state, as a new process would start. */
    public static void restartProcess() throws Exception {
        clear(SwrveManager.class, "swrveManagerInstance");
        clear(SwrveManager.class, "mSwrveConfig");
        clear(SwrveUtilsPlugin.class, "instance");
        clear(SwrveUtilsPlugin.class, "utilsInfo");
        clear(SwrveUtilsInfo.class, "_utilsInfo");
        clear(SwrveSDK.class, "instance");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
