/*
 * Collects analytics events and posts them to a report endpoint, either one event at a time or as
 * a batch. initShushu reads the shushu plugin config, build properties and device data into
 * fields. While the game app id or game URL is blank, gameReport stores events in a local file
 * instead of sending them; pushGameReport later sends that file through batchReport and deletes it
 * after success. eventReport and batchReport build each payload on a shared thread pool from
 * getPublicParams and getCommonParams, and doReport posts it with retries. User and SDK events are
 * sent only when the config switch is "1", and callbacks receive true or false as the outcome.
 */
package com.pritatix.sdk.business.shushu;

import android.app.Activity;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.SocketHelper;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.DateUtil;
import com.pritatix.sdk.util.FileUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.MD5Util;
import com.pritatix.sdk.util.NetUtil;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 数数上报工具类
 */
public class ShushuLogHelper {
    /**
     * Tag for every debug log in this class.
     */
    private final static String TAG = "com.pritatix.sdk.shushu";
    /**
     * Fallback SDK app id, used by initShushu when the config's sdkAppId is blank.
     */
    private final static String SDK_APP_ID = "YOUR_SDK_APP_ID";
    /**
     * 存储数数信息的文件
     */
    private final static String SAVE_SHUSHU_DATA = "shushu_report.txt";
    /**
     * Fallback report URL for SDK events, decrypted once when the class loads; initShushu uses it
     * when the config's sdkReportUrl is blank.
     */
    private final static String SDK_REPORT_URL = AesUtil.aesDecrypt("NFwWxEvoxC961MfSSww6nCK6bP72P%2B4lVAzJi7RDgxXPj8bTmaVyC6bt7KWdV24jgfWk4dPI%2BN9LXiBE5dWl4w==");
    /**
     * Created on first use by eventReport or batchReport. It has no core threads, no practical
     * thread limit, and a 60 second idle timeout. The SynchronousQueue hands each task straight to
     * an idle or new thread, so reports never wait in a queue.
     */
    private static ThreadPoolExecutor mExecutor = null;
    // 上传失败重试次数
    private static int TIMES_PUSH = 3;
    // sdk数据开关
    private boolean sdkReportSwitch = false;
    /**
     * The game app id and game URL stay unset until initShushu fills them; gameReport tests them
     * to choose between caching to file and sending now.
     */
    private String mGameAppId;
    private String mSdkAppId;
    private String mGameReportUrl;
    private String mSdkReportUrl;
    private String mGame;
    private String mChannelNo;
    private String mImei;
    private String mSdkVersion;
    private String mMedia;
    private String mOsVersion;
    private String mDeviceName;
    private String mAndroidId;
    /**
     * Built once by getPublicParams from the encrypted Android id, then reused for every report.
     */
    private String mDistinctId;
    /**
     * Built once by getCommonParams from the encrypted "imei|androidId" text, then reused.
     */
    private String mDeviceId;
    /**
     * Set by userSet and cleared by userUnset; eventReport and batchReport copy it before handing
     * work to a thread.
     */
    private UserBean mUserBean;

    /**
     * The holder class loads on the first call, so the single instance is created lazily, and
     * class loading guarantees it is created only once.
     */
    public static ShushuLogHelper getInstance() {
        return ShushuLogHolder.INSTANCE;
    }

    private static class ShushuLogHolder {
        private static final ShushuLogHelper INSTANCE = new ShushuLogHelper();
    }

    /**
     * 初始化数数信息
     *
     * @param activity
     */
    public void initShushu(Activity activity) {
        // Any exception below is caught and logged. Fields set before it keep their values, and
        // the cached batch is not sent.
        try {
            Map<String, Object> configMap = SdkConfigManager.getInstanse().getPlugConfig("shushu");
            mGameReportUrl = String.valueOf(configMap.get("gameReportUrl"));
            mGameAppId = String.valueOf(configMap.get("gameAppId"));
            String reportSwitch = String.valueOf(configMap.get("sdkReportSwitch"));
            // This is the only place the switch turns true, so userSet, userUnset and sdkReport do
            // nothing unless the config value is exactly "1".
            if (!PreCheck.isAnyBlankOrNull(reportSwitch) && "1".equals(reportSwitch)) {
                sdkReportSwitch = true;
            }
            mSdkAppId = String.valueOf(configMap.get("sdkAppId"));
            if (PreCheck.isAnyBlankOrNull(mSdkAppId)) {
                mSdkAppId = SDK_APP_ID;
            }
            mSdkReportUrl = String.valueOf(configMap.get("sdkReportUrl"));
            if (PreCheck.isAnyBlankOrNull(mSdkReportUrl)) {
                mSdkReportUrl = SDK_REPORT_URL;
            }

            // These values are read once here and copied into every report by getCommonParams.
            mGame = PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME);
            mChannelNo = PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE);
            mMedia = PropertiesUtil.getPropertiesValue("media");
            mSdkVersion = PropertiesUtil.getPropertiesValue("sdkVersionName");
            mOsVersion = PhoneUtil.getOsVersion();
            mDeviceName = PhoneUtil.getDeviceMODEL();
            mAndroidId = PhoneUtil.getAndroidId(activity);
            mImei = PhoneUtil.getImei(activity);
            BaseUtil.logDebugMsg(TAG, "初始化数数完成：" + mGame + "|" + mChannelNo + "|" + mMedia + "|" + mSdkVersion + "|" + mOsVersion + "|" + mDeviceName);

            // 首次批量上报缓存中的游戏数据
            pushGameReport(activity);
        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logDebugMsg(TAG, "初始化数数异常");
        }
    }

    /**
     * 用户登录
     *
     * @param activity
     * @param userBean
     */
    public void userSet(final Activity activity, UserBean userBean) {
        // The user is stored even when SDK reporting is off, so game reports still carry the
        // account.
        mUserBean = userBean;

        if (!sdkReportSwitch) {
            return;
        }

        BaseUtil.logDebugMsg(TAG, "数数上报用户登录");
        // The type user_set becomes #type in getPublicParams; no #event_name is added because the
        // key is blank.
        eventReport(activity, false, mSdkReportUrl, mSdkAppId, "user_set", "", "", null);
    }

    /**
     * 用户注销
     *
     * @param activity
     */
    public void userUnset(final Activity activity) {
        if (!sdkReportSwitch) {
            return;
        }

        BaseUtil.logDebugMsg(TAG, "数数上报用户注销");
        eventReport(activity, false, mSdkReportUrl, mSdkAppId, "user_unset", "", "", null);
        mUserBean = null;
    }

    /**
     * sdk事件上报
     *
     * @param activity
     * @param needIp
     * @param sdkKey   sdk底层提供的事件
     * @param value
     */
    public void sdkReport(final Activity activity, final boolean needIp, final String sdkKey, final String value) {
        if (!sdkReportSwitch) {
            return;
        }

        BaseUtil.logDebugMsg(TAG, "数数上报sdk事件：" + sdkKey);
        // An empty type becomes "track" in getPublicParams. sdkKey becomes #event_name, and the
        // fields of the JSON value become properties.
        eventReport(activity, needIp, mSdkReportUrl, mSdkAppId, "", sdkKey, value, null);
    }

    /**
     * 批量游戏事件上报
     *
     * @param activity
     */
    public void pushGameReport(final Activity activity) {
        try {
            // Without the game app id and URL there is nowhere to send, so the cached file is kept
            // for a later call.
            if (PreCheck.isAnyBlankOrNull(mGameAppId, mGameReportUrl)) {
                BaseUtil.logDebugMsg(TAG, "初始化完成后批量上报游戏数据失败：sdk配置中未配置数数插件");
                return;
            }

            // gameReport writes this file as a JSON array of JSON strings, one string per event.
            final String gameReportList = FileUtil.loadData(SAVE_SHUSHU_DATA);
            if (PreCheck.isAnyBlankOrNull(gameReportList)) {
                BaseUtil.logDebugMsg(TAG, "本地不存在待上传的事件");
                return;
            }

            BaseUtil.logDebugMsg(TAG, "本地待上报的批量数据：" + gameReportList);
            // needIp is true, so every event in the batch carries the same looked-up network ip.
            batchReport(activity, true, mGameReportUrl, mGameAppId, "", gameReportList, new Callable<Boolean>() {

                @Override
                public void call(Boolean val) {
                    // The file is deleted only on success. On failure it stays and is sent again
                    // on the next call.
                    if (val) {
                        FileUtil.deletePritatixFile(SAVE_SHUSHU_DATA);
                        BaseUtil.logDebugMsg(TAG, "数数上报本地数据成功，删除本地记录");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logDebugMsg(TAG, "数数上报本地数据异常");
        }
    }

    /**
     * 游戏事件上报
     *
     * @param activity
     * @param gameKey
     * @param value
     * @param callable
     */
    public void gameReport(final Activity activity, String gameKey, String value, Callable callable) {
        try {
            // 当前正在初始化，或者初始化失败，先缓存数据，等初始化完成后再批量上报
            if (PreCheck.isAnyBlankOrNull(mGameAppId) || PreCheck.isAnyBlankOrNull(mGameReportUrl)) {
                // Cached events are appended: for example, a file holding one event string is
                // rewritten with two.
                List<Object> tempList = new ArrayList<Object>();
                String gameReportList = FileUtil.loadData(SAVE_SHUSHU_DATA);
                if (!PreCheck.isAnyBlankOrNull(gameReportList)) {
                    BaseUtil.logDebugMsg(TAG, "本地已有数据：" + gameReportList);
                    tempList = JsonUtil.getInstance().fromJson(gameReportList, List.class);
                }
                // The time is captured now so the event keeps its real time when sent later;
                // batchReport moves it to the top-level #time.
                String time = DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss");
                Map<String, Object> tempMap = new HashMap<String, Object>();
                tempMap.put("#time", time);
                // batchReport turns eventKey into #event_name.
                tempMap.put("eventKey", gameKey);
                if (!PreCheck.isAnyBlankOrNull(value)) {
                    // value must be JSON object text. Its keys are merged flat into the map, so a
                    // key named #time or eventKey in it replaces the one set above.
                    JSONObject jsonObject = new JSONObject(value);
                    Iterator<String> it = jsonObject.keys();
                    while (it.hasNext()) {
                        String tempKey = it.next();
                        tempMap.put(tempKey, jsonObject.opt(tempKey));
                    }
                }
                // Each event is stored as its own JSON string, which is the form batchReport
                // parses entry by entry with JSONObject.
                tempList.add(JsonUtil.getInstance().toJson(tempMap));

                String saveData = JsonUtil.getInstance().toJson(tempList);
                FileUtil.saveData(saveData, SAVE_SHUSHU_DATA);
                BaseUtil.logDebugMsg(TAG, "未初始化完成前的上报保存到本地：" + saveData);
                return;
            }

            // Once initialised, the event is sent at once with the ip. The callable receives the
            // outcome from doReport.
            eventReport(activity, true, mGameReportUrl, mGameAppId, "", gameKey, value, callable);
        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logDebugMsg(TAG, "数数上报异常");
        }
    }

    /**
     * Builds and posts one event on a worker thread. Public fields go at the top level, and common
     * properties plus the keys of value go under properties. A #time key in value replaces the
     * current time.
     */
    public void eventReport(final Activity context, final boolean needIp, final String reportUrl, final String appId, final String type, final String gameKey, final String value, final Callable callable) {
        if (mExecutor == null) {
            mExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        }
        // The user is taken on the caller's thread, so userUnset's report still carries the user
        // that it then clears.
        final UserBean userBean = mUserBean;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> logInfo = getPublicParams(context, type, userBean);
                    if (needIp) {
                        logInfo.put("#ip", NetUtil.getNetIp(context));
                    }
                    if (!PreCheck.isAnyBlankOrNull(gameKey)) {
                        logInfo.put("#event_name", gameKey);
                    }

                    Map<String, Object> logProperties = getCommonParams(context, userBean);
                    if (!PreCheck.isAnyBlankOrNull(value)) {
                        // If value is not JSON object text, the task throws and only logs the
                        // error; the callable is not called in that case.
                        JSONObject jsonObject = new JSONObject(value);
                        Iterator<String> it = jsonObject.keys();
                        while (it.hasNext()) {
                            String tempKey = it.next();
                            if ("#time".equals(tempKey)) {
                                logInfo.put("#time", jsonObject.opt(tempKey));
                            } else {
                                logProperties.put(tempKey, jsonObject.opt(tempKey));
                            }
                        }
                    }

                    logInfo.put("properties", logProperties);

                    Map<String, Object> reportMap = new HashMap<String, Object>();
                    reportMap.put("appid", appId);
                    reportMap.put("debug", 1);
                    // data is the event serialised as one JSON string inside the form map, not a
                    // nested object.
                    reportMap.put("data", JsonUtil.getInstance().toJson(logInfo));
                    doReport(reportUrl, reportMap, callable);
                } catch (Exception e) {
                    e.printStackTrace();
                    BaseUtil.logDebugMsg(TAG, "数数上报异常");
                }
            }
        });
    }

    /**
     * Turns a cached list into one payload. Public fields and common properties are built once and
     * copied into each event, so all events share one ip, account and device data unless an
     * entry's own keys override them. Blank entries are skipped.
     */
    public void batchReport(final Activity context, final boolean needIp, final String reportUrl, final String appId, final String type, final String value, final Callable callable) {
        if (mExecutor == null) {
            mExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        }
        // The user is taken on the caller's thread, as in eventReport.
        final UserBean userBean = mUserBean;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Object> logList = new ArrayList<Object>();
                    Map<String, Object> logPublic = getPublicParams(context, type, userBean);
                    if (needIp) {
                        logPublic.put("#ip", NetUtil.getNetIp(context));
                    }
                    Map<String, Object> commonParams = getCommonParams(context, userBean);
                    // value must be a JSON array of strings. An entry that is not a JSON object
                    // throws and stops the whole batch without calling the callable.
                    List<String> reportList = JsonUtil.getInstance().fromJson(value, ArrayList.class);
                    for (String reportStr : reportList) {
                        if (PreCheck.isAnyBlankOrNull(reportStr)) {
                            continue;
                        }
                        Map<String, Object> logInfo = new HashMap<String, Object>();
                        logInfo.putAll(logPublic);
                        Map<String, Object> logProperties = new HashMap<String, Object>();
                        logProperties.putAll(commonParams);

                        JSONObject jsonObject = new JSONObject(reportStr);
                        Iterator<String> it = jsonObject.keys();
                        while (it.hasNext()) {
                            String tempKey = it.next();
                            if ("#time".equals(tempKey)) {
                                logInfo.put("#time", jsonObject.opt(tempKey));
                            } else if ("eventKey".equals(tempKey)) {
                                logInfo.put("#event_name", jsonObject.opt(tempKey));
                            } else {
                                logProperties.put(tempKey, jsonObject.opt(tempKey));
                            }
                        }

                        logInfo.put("properties", logProperties);
                        logList.add(logInfo);
                    }

                    Map<String, Object> reportMap = new HashMap<String, Object>();
                    reportMap.put("appid", appId);
                    reportMap.put("debug", 1);
                    // data_list carries the whole event array as one JSON string.
                    reportMap.put("data_list", JsonUtil.getInstance().toJson(logList));
                    doReport(reportUrl, reportMap, callable);
                } catch (Exception e) {
                    e.printStackTrace();
                    BaseUtil.logDebugMsg(TAG, "数数上报异常");
                }
            }
        });
    }

    /**
     * Runs on the worker thread that built the payload. Each retry calls this method again at
     * once, with no delay, and reposts the same map.
     */
    private void doReport(final String reportUrl, final Map<String, Object> reportMap, final Callable callable) {
        String resp = HttpUtils.post(reportUrl, reportMap);
        BaseUtil.logDebugMsg(TAG, "数数上报返回：" + resp);
        try {
            // A failure is a blank response, the network-error text, or a non-zero "code". A
            // response that is not JSON throws here, and the catch below calls back false.
            if (PreCheck.isAnyBlankOrNull(resp) || resp.contains("您当前网络不佳，请稍后再试") || 0 != new JSONObject(resp).getInt("code")) {
                // The post-decrement means that from 3 the checks see 3, 2, 1 and 0: three retries,
                // then false on the fourth failure. The counter is set back to 3 when a report
                // ends, so each report gets its own three retries.
                if (TIMES_PUSH-- < 1) {
                    TIMES_PUSH = 3;
                    BaseUtil.logDebugMsg(TAG, "shushu report fail");
                    if (callable != null) {
                        callable.call(false);
                    }
                    return;
                }
                doReport(reportUrl, reportMap, callable);
            } else {
                TIMES_PUSH = 3;
                BaseUtil.logDebugMsg(TAG, "shushu report success");
                if (callable != null) {
                    callable.call(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            TIMES_PUSH = 3;
            if (callable != null) {
                callable.call(false);
            }
        }
    }

    /**
     * Builds the top-level fields. The account id prefers the sid and falls back to the user id,
     * and it is empty when there is no user. Because exceptions are caught, the returned map may
     * lack the later keys.
     */
    private Map<String, Object> getPublicParams(Activity context, String type, UserBean userBean) {
        Map<String, Object> logInfo = new HashMap<String, Object>();
        try {
            String timeStr = DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss");
            String userId = "";
            if (userBean != null) {
                userId = !PreCheck.isAnyBlankOrNull(userBean.getSid()) ? userBean.getSid() : userBean.getUserId();
            }
            logInfo.put("#account_id", userId);
            logInfo.put("#time", timeStr);
            if (PreCheck.isAnyBlankOrNull(type)) {
                type = "track";
            }
            logInfo.put("#type", type);
            if (PreCheck.isAnyBlankOrNull(mDistinctId)) {
                // For example, a 200-character encrypted id is cut to its first 128 characters; a
                // shorter one is kept whole.
                mDistinctId = AesUtil.aesEncrypt(mAndroidId);
                if (mDistinctId.length() > 128) {
                    mDistinctId = mDistinctId.substring(0, 128);
                }
            }
            logInfo.put("#distinct_id", mDistinctId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return logInfo;
    }

    /**
     * Builds the device and build properties placed under properties. An exception leaves only the
     * keys added before it.
     */
    private Map<String, Object> getCommonParams(Activity context, UserBean userBean) {
        Map<String, Object> commonParams = new HashMap<String, Object>();
        try {
            String username = "";
            if (userBean != null) {
                username = userBean.getUsername();
            }
            if (PreCheck.isAnyBlankOrNull(username)) {
                commonParams.put("pritatix_account", "");
            } else {
                // The raw username is not sent. Only the MD5 of it joined with the account salt is
                // sent, and an empty string is sent when there is no user.
                commonParams.put("pritatix_account", MD5Util.getMD5(username + SocketHelper.getAccountSalt()));
            }
            commonParams.put("version", mSdkVersion);
            commonParams.put("game_code", mGame);
            commonParams.put("channel", mChannelNo);
            commonParams.put("os_version", mOsVersion);
            commonParams.put("device_name", mDeviceName);
            commonParams.put("media", mMedia);
            if (PreCheck.isAnyBlankOrNull(mDeviceId)) {
                // The two values are joined with "|" before encryption; Java string concatenation
                // turns a null imei into the text "null".
                String deviceId = mImei + "|" + mAndroidId;
                mDeviceId = AesUtil.aesEncrypt(deviceId);
            }
            commonParams.put("device_id", mDeviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return commonParams;
    }
}
