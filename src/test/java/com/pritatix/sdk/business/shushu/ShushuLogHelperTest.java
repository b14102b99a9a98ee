/*
 * Drives the report helper singleton under Robolectric against an in-process HTTP server that
 * records each form post as a Uri and replies with a settable answer. Before each test, setUp
 * points the shared "shushu" config at that server. Each test then triggers reports and reads the
 * posts back from the queue, with next() waiting up to ten seconds for each one.
 */
package com.pritatix.sdk.business.shushu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.provider.Settings;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.SocketHelper;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.util.FileUtil;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.PreCheck;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The helper is a singleton whose state lasts across these tests, so they run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShushuLogHelperTest {
    /**
     * The file in which, per these tests, events reported before init are kept as a JSON list of
     * strings.
     */
    private static final String CACHE = "shushu_report.txt";
    /**
     * Static so the server thread and every test share it; it holds one Uri per request.
     */
    private static final BlockingQueue<Uri> posts = new LinkedBlockingQueue<Uri>();
    /**
     * The body the server returns; volatile because the server thread reads what the test thread
     * writes, and setUp resets it to success.
     */
    private static volatile String answer;
    private static HttpServer server;
    private final ShushuLogHelper helper = ShushuLogHelper.getInstance();
    /**
     * Per-test queue that callbacks feed through results::add, so a test can wait for an
     * asynchronous outcome.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
    private Map<String, Object> config;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The server is started once, on port 0 so the system picks a free port, and is reused by
        // every test.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // Rebuilding the request as path?body lets getQueryParameter decode the
                // url-encoded form fields as if they were a query.
                posts.add(Uri.parse(exchange.getRequestURI().getPath() + "?" + body));
                // The answer is read on every request, so a test can change it before it triggers
                // a report.
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
        }
        answer = "{\"code\":0}";
        posts.clear();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // This is the live map held by SdkConfigManager, the same one any later
        // getPlugConfig("shushu") returns. The puts below therefore reach the helper without a
        // setter and persist into later tests.
        config = SdkConfigManager.getInstanse().getPlugConfig("shushu");
        config.put("gameReportUrl", url + "/game");
        config.put("gameAppId", "game-1");
        config.put("sdkReportUrl", url + "/sdk");
        config.put("sdkAppId", "");
        activity = Robolectric.buildActivity(Activity.class).create().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
    }

    @Test
    public void a_preCheckTakesNullAndTheTextNullAsBlank() {
        assertTrue(PreCheck.isAnyBlankOrNull("x", "null"));
        assertTrue(PreCheck.isAnyBlankOrNull("x", " "));
        assertTrue(PreCheck.isAnyBlankOrNull("x", null));
        assertFalse(PreCheck.isAnyBlankOrNull("x", "0"));
    }

    @Test
    public void b_eventsBeforeInitAreCachedAndInitSendsThemAsOneBatch() throws Exception {
        // The text "true" is set so the end of this test can show that it does not enable SDK
        // posts.
        config.put("sdkReportSwitch", "true");
        helper.gameReport(activity, "stage", "{\"level\":3}", null);
        helper.gameReport(activity, "old", "{\"#time\":\"2020-01-01 00:00:00\"}", null);
        helper.gameReport(activity, "bad", "not json", null);
        // Before init the events go to the cache file instead of the server: three calls leave a
        // list of two, because the non-JSON event is dropped.
        assertEquals(2, JsonUtil.getInstance().fromJson(FileUtil.loadData(CACHE), List.class).size());

        // Init sends the whole cache as one post with a data_list array, in reporting order, and
        // then deletes the file asynchronously, which is why waitForCacheDeleted polls for it.
        helper.initShushu(activity);
        Uri post = next();
        assertEquals("/game", post.getPath());
        assertEquals("game-1", post.getQueryParameter("appid"));
        JSONArray list = new JSONArray(post.getQueryParameter("data_list"));
        assertEquals(2, list.length());
        assertEquals("stage", list.getJSONObject(0).getString("#event_name"));
        assertEquals(3, list.getJSONObject(0).getJSONObject("properties").getInt("level"));
        // game_code is added to each event's properties even though the reported JSON had none.
        assertEquals("demo_game", list.getJSONObject(0).getJSONObject("properties").getString("game_code"));
        // An event's own #time property becomes the event-level time.
        assertEquals("2020-01-01 00:00:00", list.getJSONObject(1).getString("#time"));
        waitForCacheDeleted();

        // Only "1" turns SDK reporting on
        helper.userSet(activity, user("s1", "u1", "bob"));
        // With the switch not set to "1", neither userSet nor sdkReport posts anything within one
        // second.
        helper.sdkReport(activity, false, "sdk_open", "");
        assertNull(posts.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void c_gameReportCarriesTheUserAndCallsBack() throws Exception {
        helper.userSet(activity, user("s1", "u1", "bob"));
        // JSON numbers and arrays in the properties text must reach the post unchanged, and #time
        // is lifted to the event level as in test b.
        helper.gameReport(activity, "pay", "{\"amount\":6,\"items\":[1,2],\"#time\":\"2021-02-03 04:05:06\"}", results::add);
        // The callback gets TRUE once the server answers {"code":0}.
        assertEquals(Boolean.TRUE, results.poll(10, TimeUnit.SECONDS));
        Uri post = next();
        // A single-event post carries debug=1 and a data field holding one event object.
        assertEquals("1", post.getQueryParameter("debug"));
        JSONObject data = new JSONObject(post.getQueryParameter("data"));
        assertEquals("track", data.getString("#type"));
        assertEquals("pay", data.getString("#event_name"));
        // With a non-blank sid, the account id is the sid, not the userId.
        assertEquals("s1", data.getString("#account_id"));
        assertEquals("2021-02-03 04:05:06", data.getString("#time"));
        // #ip is only checked for presence, since its value depends on the machine's interfaces.
        assertTrue(data.has("#ip"));
        assertEquals(6, data.getJSONObject("properties").getInt("amount"));
        assertEquals(2, data.getJSONObject("properties").getJSONArray("items").getInt(1));
        // pritatix_account must be the lowercase MD5 hex of the username plus the account salt,
        // computed here independently of MD5Util.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest(("bob" + SocketHelper.getAccountSalt()).getBytes(StandardCharsets.UTF_8))));
        assertEquals(md5, data.getJSONObject("properties").getString("pritatix_account"));

        // A blank sid makes the account id fall back to the userId, as the next assertion shows.
        helper.userSet(activity, user("", "u2", "bob"));
        helper.gameReport(activity, "pay", "", null);
        assertEquals("u2", new JSONObject(next().getQueryParameter("data")).getString("#account_id"));
    }

    @Test
    public void d_switchOneSendsUserAndSdkEventsToTheSdkEndpoint() throws Exception {
        // With the switch set to "1" before initShushu, userSet itself posts a user_set event to
        // the /sdk path.
        config.put("sdkReportSwitch", "1");
        helper.initShushu(activity);
        helper.userSet(activity, user("s3", "u3", "amy"));
        Uri post = next();
        assertEquals("/sdk", post.getPath());
        // setUp configured an empty sdkAppId, yet the post carries this id, so a blank configured
        // id is replaced.
        assertEquals("YOUR_SDK_APP_ID", post.getQueryParameter("appid"));
        assertEquals("user_set", new JSONObject(post.getQueryParameter("data")).getString("#type"));

        helper.sdkReport(activity, true, "sdk_open", "{\"k\":\"v\"}");
        JSONObject data = new JSONObject(next().getQueryParameter("data"));
        assertEquals("sdk_open", data.getString("#event_name"));
        assertEquals("v", data.getJSONObject("properties").getString("k"));

        // userUnset posts user_unset that still names the departing account s3; afterwards, game
        // events carry an empty account id.
        helper.userUnset(activity);
        data = new JSONObject(next().getQueryParameter("data"));
        assertEquals("user_unset", data.getString("#type"));
        assertEquals("s3", data.getString("#account_id"));
        helper.gameReport(activity, "after", "", null);
        assertEquals("", new JSONObject(next().getQueryParameter("data")).getString("#account_id"));
    }

    @Test
    public void e_batchSkipsBlankEntriesAndKeepsTheFileWhenOneIsMalformed() throws Exception {
        // The cache holds a blank string, a valid event and a non-JSON string; with the bad entry
        // present, pushGameReport posts nothing and leaves the file in place.
        FileUtil.saveData(JsonUtil.getInstance().toJson(Arrays.asList("", "{\"eventKey\":\"a\"}", "not json")), CACHE);
        helper.pushGameReport(activity);
        assertNull(posts.poll(1, TimeUnit.SECONDS));
        assertFalse(FileUtil.loadData(CACHE).isEmpty());

        // Without the malformed entry, the blank one is skipped and the valid one is posted alone,
        // with its eventKey becoming #event_name.
        FileUtil.saveData(JsonUtil.getInstance().toJson(Arrays.asList("", "{\"eventKey\":\"a\"}")), CACHE);
        helper.pushGameReport(activity);
        JSONArray list = new JSONArray(next().getQueryParameter("data_list"));
        assertEquals(1, list.length());
        assertEquals("a", list.getJSONObject(0).getString("#event_name"));
        waitForCacheDeleted();
    }

    @Test
    public void f_eachFailingReportGetsThreeRetriesThenCallsBackFalse() throws Exception {
        // A non-zero code counts as failure: one post plus three retries makes four posts, and
        // then the callback gets FALSE.
        answer = "{\"code\":1}";
        helper.gameReport(activity, "pay", "", results::add);
        assertEquals(Boolean.FALSE, results.poll(10, TimeUnit.SECONDS));
        assertEquals(4, posts.size());

        // The next failing report, a batch, gets its own three retries, and the file stays
        answer = "";
        // Only the empty answer set above differs from the first half; a body that is not even
        // JSON also counts as a failure.
        posts.clear();
        FileUtil.saveData(JsonUtil.getInstance().toJson(Arrays.asList("{\"eventKey\":\"b\"}")), CACHE);
        helper.pushGameReport(activity);
        for (int i = 0; i < 4; i++) {
            next();
        }
        // No fifth post within one second shows that the retries stop at three.
        assertNull(posts.poll(1, TimeUnit.SECONDS));
        assertFalse(FileUtil.loadData(CACHE).isEmpty());
    }

    /**
     * Waits up to ten seconds for the next recorded post and fails the test if none arrives.
     */
    private static Uri next() throws InterruptedException {
        Uri post = posts.poll(10, TimeUnit.SECONDS);
        assertNotNull("no post arrived", post);
        return post;
    }

    /**
     * Polls up to 100 times at 100 ms each, about ten seconds in all, because the file is removed
     * asynchronously after a successful batch.
     */
    private static void waitForCacheDeleted() throws InterruptedException {
        for (int i = 0; i < 100 && !FileUtil.loadData(CACHE).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("", FileUtil.loadData(CACHE));
    }

    /**
     * Builds the user through JSON and Gson, the same path the SDK uses, since UserBean has no
     * setters.
     */
    private static UserBean user(String sid, String userId, String username) throws Exception {
        String json = new JSONObject().put("sid", sid).put("userId", userId).put("username", username).toString();
        return JsonUtil.getInstance().fromJson(json, UserBean.class);
    }
}
