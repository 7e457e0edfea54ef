/*
 * Launches WMWActivity under Robolectric and checks what SwrveManager and SwrveEngine pass to the
 * Swrve SDK, which the classes used here write to the log under Swrve.TAG. setUp clears the app's
 * static singletons and installs the base app. start clears the log before the launch, so sent()
 * returns only that run's items, in order. The tests cover session steps, device attributes in the
 * user update, event payload forms, event name rules with the thousand-name limit, flattening and
 * capping of nested payloads, and an advertising id stored after one start and read at the next.
 */
package com.melrenix.swrvemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.evtetec.Swrve.SwrveEngine;
import com.evtetec.dcpi.swrveutils.SwrveUtilsInfo;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.melrenix.swrvemanager.analytics.ActionAnalytics;
import com.swrve.sdk.Swrve;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import jp.co.disney.apps.paid_b.wmwaterapp.WMWActivity;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class SwrveManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.restartProcess();
        Host.installBaseApp(app);
    }

    private ActivityController<WMWActivity> start() {
        // Cleared before setup so that session_start is the first item sent() returns.
        ShadowLog.clear();
        return Robolectric.buildActivity(WMWActivity.class).setup();
    }

    /** what reached the SDK's upload queue, in order */
    private static List<String> sent() {
        return ShadowLog.getLogsForTag(Swrve.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static JSONObject userUpdate() throws Exception {
        for (String item : sent()) {
            // 12 is the length of "user_update ", so the rest of the line is the attribute JSON.
            if (item.startsWith("user_update ")) return new JSONObject(item.substring(12));
        }
        // Gives null when no user update was queued; callers then fail on a NullPointerException.
        return null;
    }

    @Test
    public void theSessionFollowsTheActivityAndSendsTheDeviceAttributes() throws Exception {
        ActivityController<WMWActivity> controller = start();
        JSONObject attributes = userUpdate();
        controller.pause().stop().destroy();

        for (String key : new String[]{"device_name", "os", "device_dpi", "device_width", "device_height",
                "jailbroken.is_jailbroken", "lat.is_lat", "gida", "esk"}) {
            // getString throws JSONException for a missing key, so each attribute must be present
            // as well as non-empty.
            assertFalse(key, attributes.getString(key).isEmpty());
        }
        List<String> sent = sent();
        // Only the first word is compared, since session_start carries the app id, version and
        // user after it.
        assertEquals("session_start", sent.get(0).split(" ")[0]);
        assertTrue(sent.containsAll(List.of("session_resume", "session_pause", "session_end")));
    }

    @Test
    public void aGameEventIsSentWithItsPayload() {
        start();

        // Expected forms: a JSON payload is sent as a string under a key named after the event, an
        // empty payload sends the bare event, and unparsable JSON sends nothing at all.
        SwrveEngine.logEvent("level_up", "{\"level\":3}");
        SwrveEngine.logEvent("opened", "");
        SwrveEngine.logEvent("malformed", "{level");

        assertTrue(sent().contains("event level_up {\"level_up\":\"{\\\"level\\\":3}\"}"));
        assertTrue(sent().contains("event opened"));
        assertFalse(Host.logged(Swrve.TAG, "malformed"));
    }

    @Test
    public void eventsFollowSwrvesRules() {
        start();
        SwrveManager manager = SwrveManager.getInstance();

        // The reserved-prefix name and the empty name are expected to be dropped, then 1000
        // distinct names sent. one_too_many, a 1001st distinct name, is dropped, while name7 was
        // already seen and still goes through: 1000 + 1 = 1001 events, the last of them name7.
        manager.logGenericAction("Swrve.reserved");
        manager.logGenericAction("");
        for (int i = 0; i < 1000; i++) manager.logGenericAction("name" + i);
        manager.logGenericAction("one_too_many");
        manager.logGenericAction("name7");

        List<String> events = sent().stream().filter(item -> item.startsWith("event")).collect(Collectors.toList());
        assertEquals(1001, events.size());
        assertEquals("event name7", events.get(1000));
        assertFalse(Host.logged(Swrve.TAG, "reserved"));
    }

    @Test
    public void nestedPayloadKeysAreJoinedAndCapped() throws Exception {
        start();
        HashMap<String, Object> inner = new HashMap<>();
        inner.put("d", 2);
        HashMap<String, Object> outer = new HashMap<>();
        outer.put("b", 1);
        outer.put("c", inner);
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("a", outer);
        payload.put("b", 3);
        HashMap<String, Object> large = new HashMap<>();
        for (int i = 0; i < 600; i++) large.put("key" + i, i);

        // Nested keys are expected to be joined with | and values sent as strings: a→b gives
        // "a|b"=1, a→c→d gives "a|c|d"=2, plus b=3, three keys in all. The 600-key map is expected
        // to be cut to 500.
        SwrveManager.getInstance().logAction(action("nested", payload));
        SwrveManager.getInstance().logAction(action("large", large));

        // The nested event is the second-to-last item and the large one the last; stripping the
        // prefix leaves the payload JSON.
        JSONObject nested = new JSONObject(sent().get(sent().size() - 2).substring("event nested ".length()));
        assertEquals(3, nested.length());
        assertEquals("1", nested.getString("a|b"));
        assertEquals("2", nested.getString("a|c|d"));
        assertEquals("3", nested.getString("b"));
        JSONObject capped = new JSONObject(sent().get(sent().size() - 1).substring("event large ".length()));
        assertEquals(500, capped.length());
    }

    /**
     * A minimal ActionAnalytics that gives a fixed event name and payload.
     */
    private static ActionAnalytics action(String name, HashMap<String, Object> payload) {
        return new ActionAnalytics() {
            public String getSwrveEvent() {
                return name;
            }

            public HashMap<String, Object> serialize() {
                return payload;
            }
        };
    }

    @Test
    public void theAdIdIsReadOffTheMainThreadAndUsedAtTheNextStart() throws Exception {
        start();
        // On a first start, with nothing stored yet, lat.is_lat is expected to be "2".
        assertEquals("2", userUpdate().getString("lat.is_lat"));
        SharedPreferences prefs = app.getSharedPreferences("user_prefs", 0);
        // AdvertisingIdClient here gives one id for the whole process, so this matches the id the
        // app reads.
        String id = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        // Idles the main looper for up to ten seconds until the id read has stored its results in
        // user_prefs.
        assertTrue(Host.idleUntil(() -> prefs.contains(SwrveUtilsInfo.ISLAT)));
        assertEquals(id, prefs.getString(SwrveUtilsInfo.GIDA, null));

        // Statics are cleared but SharedPreferences are kept, so the next start finds the saved id
        // and lat.is_lat is expected to be "0".
        Host.restartProcess();
        start();

        assertEquals("0", userUpdate().getString("lat.is_lat"));
        assertEquals(id, SwrveUtilsInfo.getGIDA());
    }
}
