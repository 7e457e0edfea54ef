/*
 * Tests NetworkController and ParseUtil against a local GameServer that serves files written into
 * a temporary folder and signs each body with the key given when it is built. Each test writes a
 * JSON body and builds its localhost URL. It then starts a request whose callback adds the
 * response to a one-slot queue, and waits up to twenty seconds for it. The cases cover parsed
 * cross-sell and promotion settings, a key mismatch or truncated JSON reported as NET_RES_FAILURE,
 * a stopped server reported as NET_CONN_FAILURE, and plain JSON fetched from a URL.
 */
package com.evtetec.data;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkControllerTest {
    /**
     * The server signs every body with this key, so a request that passes any other key is
     * expected to fail the signature check.
     */
    private static final String KEY = "verify-key";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GameServer server;
    /**
     * Holds one response; each test waits for a callback before it starts the next request, so add
     * never meets a full queue, where it would throw.
     */
    private final BlockingQueue<NetworkResponse> results = new ArrayBlockingQueue<NetworkResponse>(1);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server choose a free port, which serve reads back through getPort.
        server = new GameServer(0, folder.getRoot(), KEY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String serve(String name, String body) throws Exception {
        // Writing under an existing name replaces the body, as promotionsArriveParsed does when it
        // writes promo.json twice.
        Files.write(new File(folder.getRoot(), name).toPath(), body.getBytes("UTF-8"));
        return "http://localhost:" + server.getPort() + "/" + name;
    }

    private NetworkResponse adInfo(String url, String key) throws Exception {
        NetworkController.getInstance().requestIapAdInfoGetTransaction(url, key, results::add);
        // poll gives null after twenty seconds with no callback, so a hung request ends in a
        // NullPointerException at the caller's next assertion instead of blocking forever.
        return results.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void crossSellSettingsArriveParsed() throws Exception {
        String url = serve("xsell.json", "{\"xSell\":{\"main_menu\":{\"bShow\":1,\"strType\":\"popup\",\"intStyle\":2,"
                + "\"intDisplayFrequency\":3},\"pause_menu\":{\"bShow\":0,\"strType\":\"banner\",\"intStyle\":1,"
                + "\"intDisplayFrequency\":5}},\"hub_order\":{\"main_menu\":1},\"low_order\":{\"pause_menu\":2,"
                + "\"query_interval\":60}}");

        NetworkResponse response = adInfo(url, KEY);

        assertEquals(NetworkController.NET_RES_SUCCESS, response.responseStatus);
        assertEquals(NetworkController.CMD_IAP_AD_INFO, response.cmd);
        // The expected 60 is low_order's query_interval in the body above.
        assertEquals(60, response.updateInterval);
        List<IAPAdDataModel> ads = (List<IAPAdDataModel>) response.response1;
        assertEquals(2, ads.size());
        // The test does not fix the order of the two ads, so it picks pause_menu by its key.
        IAPAdDataModel pause = ads.get(0).key.equals("pause_menu") ? ads.get(0) : ads.get(1);
        assertEquals("banner", pause.type);
        assertEquals(5, pause.displayFrequency);
        List<LoWHubOrderDataModel> hub = (List<LoWHubOrderDataModel>) response.response2;
        assertEquals("main_menu", hub.get(0).screenName);
        assertEquals(1, hub.get(0).order);
    }

    @Test
    public void promotionsArriveParsed() throws Exception {
        String url = serve("promo.json", "{\"promotion\":{\"com.evtetec.SwampyGame\":[{\"id\":\"2206619\","
                + "\"start\":\"100\",\"end\":\"200\"}]},\"st\":\"150\"}");

        NetworkController.getInstance().requestIapPromoGetTransaction(url, KEY, results::add);
        NetworkResponse response = results.poll(20, TimeUnit.SECONDS);

        assertEquals(NetworkController.NET_RES_SUCCESS, response.responseStatus);
        IAPPromoDataModel promo = ((List<IAPPromoDataModel>) response.response1).get(0);
        assertEquals("2206619", promo.productId);
        assertEquals(100, promo.start);
        assertEquals(200, promo.end);
        assertEquals(150, promo.st);

        // This body has no st field, and the parsed promotion is expected to carry -1 for it.
        url = serve("promo.json", "{\"promotion\":{\"com.evtetec.SwampyGame\":[{\"id\":\"b\",\"start\":\"3\",\"end\":\"4\"}]}}");
        NetworkController.getInstance().requestIapPromoGetTransaction(url, KEY, results::add);
        response = results.poll(20, TimeUnit.SECONDS);

        assertEquals(NetworkController.NET_RES_SUCCESS, response.responseStatus);
        assertEquals(-1, ((List<IAPPromoDataModel>) response.response1).get(0).st);
    }

    @Test
    public void aResponseThatFailsItsCheckOrParseIsAFailure() throws Exception {
        String good = serve("xsell.json", "{\"xSell\":{},\"hub_order\":{},\"low_order\":{}}");
        // The body is valid and signed with KEY, so the only cause of failure here is the other
        // key passed to the request.
        assertEquals(NetworkController.NET_RES_FAILURE, adInfo(good, "another-key").responseStatus);

        // The truncated body carries a matching signature but cannot be parsed.
        assertEquals(NetworkController.NET_RES_FAILURE, adInfo(serve("bad.json", "{\"xSell\":"), KEY).responseStatus);
    }

    @Test
    public void aMissingServerIsAConnectionFailure() throws Exception {
        String url = "http://localhost:" + server.getPort() + "/xsell.json";
        // The URL is built before stopping, so it names a port with nothing listening on it.
        server.stop();

        assertEquals(NetworkController.NET_CONN_FAILURE, adInfo(url, KEY).responseStatus);
    }

    @Test
    public void jsonIsFetchedFromAUrl() throws Exception {
        // A thousand characters of three UTF-8 bytes each give a 3000-byte string, which checks
        // that a long body is read whole and decoded as UTF-8.
        String text = "\u3042".repeat(1000);
        JSONObject object = ParseUtil.getJSONObject(serve("object.json", "{\"a\":1,\"t\":\"" + text + "\"}"));
        JSONArray array = ParseUtil.getJSONArray(serve("array.json", "[1,2]"));

        assertEquals(1, object.getInt("a"));
        assertEquals(text, object.getString("t"));
        assertEquals(2, array.length());
    }
}
