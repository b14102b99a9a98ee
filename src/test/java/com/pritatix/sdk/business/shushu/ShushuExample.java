/*
 * Walks a game's calls into the report helper under Robolectric: an event reported before init,
 * then init, login, a game event with a callback, an SDK event and logout. The report URLs and
 * switches come from whatever the classpath config holds.
 */
package com.pritatix.sdk.business.shushu;

import android.app.Activity;
import android.provider.Settings;

import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.JsonUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 示例：游戏一方的调用顺序。先启动 stubs/ReportServer.java（端口 8090），再运行：
 * mvn -q test -Dtest=ShushuExample -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class ShushuExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Puts a fixed Android ID into the emulated secure settings before any report is built.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ShushuLogHelper helper = ShushuLogHelper.getInstance();

        // 初始化前的游戏事件先缓存到本地，初始化时批量上报
        helper.gameReport(activity, "tutorial_start", "{\"step\":1}", null);
        helper.initShushu(activity);

        // Builds the logged-in user the same way the SDK does, by running Gson on a login-style
        // JSON object.
        UserBean user = JsonUtil.getInstance().fromJson("{\"sid\":\"s-1001\",\"userId\":\"1001\",\"username\":\"player1\"}", UserBean.class);
        helper.userSet(activity, user);
        final CountDownLatch done = new CountDownLatch(1);
        helper.gameReport(activity, "level_up", "{\"level\":2}", new Callable<Boolean>() {
            @Override
            public void call(Boolean val) {
                BaseUtil.logDebugMsg("ShushuExample", "gameReport callback: " + val);
                done.countDown();
            }
        });
        helper.sdkReport(activity, true, "sdk_open", "{\"from\":\"example\"}");
        // Waits up to sixty seconds for the callback; the return value is not checked, so a
        // timeout does not fail the run.
        done.await(60, TimeUnit.SECONDS);
        helper.userUnset(activity);
        // 上报在后台线程执行，等它们结束
        Thread.sleep(2000);
    }
}
