/*
 * Decides which player to use, which av format to request and which ordered list of decoders to
 * try. These choices draw on device capabilities, config values in MediaPlayerConfig.PlayerConfig
 * and the app's default preferences. selectPlayer starts from native player availability and play
 * type, then a value stored by ForcePlayer overrides its choice. Decoder lists use 1 for software,
 * 2 OMX, 3 stagefright and 4 MediaCodec, ordered by preference. getHarewareAccelerationStrategy
 * records why it fell back in s_HaStrategyCode, so getHaStrategyCode only means something after
 * that call. All state is static, and a non-empty test list set through setHa_test_list sends
 * decoder selection to the debug variant.
 */
package com.tencent.qqlive.mediaplayer.logic;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.qqlive.mediaplayer.api.TVK_PlayerVideoInfo;
import com.tencent.qqlive.mediaplayer.config.MediaPlayerConfig;
import com.tencent.qqlive.mediaplayer.playernative.PlayerNative;
import com.tencent.qqlive.mediaplayer.utils.LogUtil;
import com.tencent.qqlive.mediaplayer.utils.VcSystemInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 播放策略类，负责决策使用哪个播放器，配置播放数据
 *
 */
public class PlayerStrategy
{
    public static final String  PLAYER_CORE_VERSION     = "V3.2.101.0657";
    public static final boolean SDK_VERSION              = true;

    public static final String  QQLIVE_appKey           = "YOUR_APP_KEY";

    private static final String TAG                     = "MediaPlayerMgr";
    private static final String FILE_NAME               = "PlayerStrategy.java";

    public static final int     MODEL_TYPE_PLAYER       = 100;
    public static final int     MODEL_TYPE_DOWNLOAD     = 200;

    private static final String HARDWARE_TOTAL_ERR_COUNT = "hardware_total_err_count";                          // 硬解失败总次数
    public static final String  HARDWARE_ACCELERATE_STATE = "hardware_accelerate_state";                      // 硬解用户开关
    /**
     * Reason code for the last decoder list: 0 normal, 1 exception, 3 software only, 4 user
     * switched off, 5 OS unsupported, 9 OS version mismatch; reset at the start of
     * getHarewareAccelerationStrategy and also written by parseHACloudStrategyList and the debug
     * variant.
     */
    private static int          s_HaStrategyCode          = 0;

    /**
     * Test strategy string set through setHa_test_list; when non-empty it replaces the config list
     * and routes decoder selection through the debug variant.
     */
    private static String       ha_test_list              = "";

    /**
     * 0 means no override; 1 or 2 replaces whatever selectPlayer picks, including when the native
     * player is unavailable.
     */
    private static int          mForcePlayerID            = 0;

    // 仅接受1或2，其他值恢复为默认(0)
    public static void ForcePlayer(int ForcePlayerID) {
        // The stored value is read on every later selectPlayer call, so it stays in force until
        // ForcePlayer is called again.
        if (1 == ForcePlayerID || 2 == ForcePlayerID) {
            mForcePlayerID = ForcePlayerID;
        } else {
            mForcePlayerID = 0;
        }
    }

    /*
     * 设备是否支持OpenGL ES 2.0
     */
    private static boolean canUseFFmpegPlayer(Context context) {
        // getGLVersion only returns 1 or 2, so this is true exactly when the device reports GL ES
        // 2.0 or newer.
        return 2 == getGLVersion(context);
    }

    /*
     * 是否强制用ffmpeg播放器
     */
    private static boolean forceUseFFmpegPlayer() {
        // When true, isFormatSupported reports every format as unsupported by player type 1.
        return MediaPlayerConfig.PlayerConfig.getVod_player().equalsIgnoreCase("self");
    }

    /**
     * Returns the first per-cid ad config whose cid matches ignoring case, scanning in list order
     * so an earlier duplicate wins; an empty cid, a null list or no match falls back to the global
     * config.
     */
    public static MediaPlayerConfig.AdConfig getAdConfig(String cid) {
        if (!TextUtils.isEmpty(cid) && null != MediaPlayerConfig.AdPlayerConfig.singleConfigs) {
            for (int i = 0; i < MediaPlayerConfig.AdPlayerConfig.singleConfigs.size(); i++) {
                MediaPlayerConfig.AdConfig config = MediaPlayerConfig.AdPlayerConfig.singleConfigs.get(i);
                if (cid.equalsIgnoreCase(config.getCid())) {
                    return config;
                }
            }
        }

        return MediaPlayerConfig.AdPlayerConfig.globalConfig;
    }

    // 获取指定播放器支持的最佳格式
    public static int getDevicePreferredFormat(Context context, int avFormat) {
        // Player type 1 accepts only whole MP4, so a request for 6 passes through unchanged; any
        // other format is kept only on GL ES 2.0 devices, e.g. format 0 on a GL ES 1.x device
        // becomes 6.
        if (isFormatSupported(1, avFormat) || canUseFFmpegPlayer(context)) {
            return avFormat;
        } else {
            return PlayerCommonEnum.PLAYER_AV_FORMAT_VOD_WHOLE_MP4;
        }
    }

    public static String getErrorCode(boolean isCGIError, int model, int errcode) {
        String errorCode = "3.";
        errorCode += isCGIError ? "0." : "1.";
        errorCode += model;
        errorCode += ".";
        errorCode += errcode;
        return errorCode;
    }

    // 返回2表示支持OpenGL ES 2.0，否则返回1
    private static int getGLVersion(Context context) {
        int ret = 1;
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();

        // A missing configuration is treated as no GL ES 2.0 support.
        if (configurationInfo == null) {
            return ret;
        }

        // reqGlEsVersion packs the major version in the high 16 bits and the minor in the low 16,
        // so 0x20000 is 2.0 and 0x30001 (3.1) also returns 2.
        return (configurationInfo.reqGlEsVersion >= 0x20000) ? 2 : 1;
    }

    /**
     * Reads the stored hardware-decode failure count from the package's default preferences file,
     * returning 0 when the key is absent or reading throws; setHATotalErrCount writes the same
     * key.
     */
    public static int getHATotalErrCount(Context appEnv) {
        int iTotal = 0;
        try {
            SharedPreferences mPrefs = appEnv.getSharedPreferences(appEnv.getPackageName()
                                                                   + "_preferences", Context.MODE_PRIVATE);
            iTotal = mPrefs.getInt(HARDWARE_TOTAL_ERR_COUNT, 0);
        } catch (Exception e) {
            LogUtil.e(TAG, e);
            iTotal = 0;
        }
        return iTotal;
    }

    public static int getHaStrategyCode() {
        return s_HaStrategyCode;
    }

    public static String getHa_test_list() {
        return ha_test_list;
    }

    /**
     * 获取硬加速策略
     */
    public static ArrayList<Integer> getHarewareAccelerationStrategy(Context appEnv, int format) {
        // Reset first so a code left by an earlier call does not carry over; each fallback below
        // sets its own code.
        s_HaStrategyCode = 0;

        // A test list takes precedence over the config list and skips the user-switch and
        // OS-version checks below.
        if (!TextUtils.isEmpty(getHa_test_list())) {
            return getHarewareAccelerationStrategy_debug(appEnv, format);
        } // Debug

        // 默认为软解
        ArrayList<Integer> lstStrategy = new ArrayList<Integer>();
        // 软解：1，OMX硬解：2，
        // stagefright：3，
        // MediaCodec：4
        lstStrategy.add(1);
        String mStrategy = MediaPlayerConfig.PlayerConfig.getHa_test_list();
        LogUtil.printTag(FILE_NAME, 0, 40,
                         TAG, "[getHarewareAccelerationStrategy] HA_test_list: " + mStrategy);

        // 判断是否不支持硬解
        if (TextUtils.isEmpty(mStrategy)) {
            // No config list means software only, with code 3.
            s_HaStrategyCode = 3;
            return lstStrategy;
        }

        // 判断用户是否主动关闭硬解
        if (!MediaPlayerConfig.PlayerConfig.isIs_force_ha()) {
            boolean isOpenHARDWARE = isEnabledHWDec(appEnv);

            if (!isOpenHARDWARE) {
                s_HaStrategyCode = 4;
                return lstStrategy;
            }
        }

        // 判断系统版本号是否一致
        if (VcSystemInfo.getOsVerIntFromVerStr() != VcSystemInfo.getOsVerInt()) {
            s_HaStrategyCode = 9;
            return lstStrategy;
        }

        try {
            ArrayList<Integer> lstServerStrategy = new ArrayList<Integer>();
            // A false result means the list named explicit decoders, which are returned as parsed,
            // e.g. "ha_mediacodec,ha_software" returns [4, 1]; only "ha_auto" returns true and
            // continues to local detection below.
            if (!parseHACloudStrategyList(lstServerStrategy, mStrategy)) {
                LogUtil.printTag(FILE_NAME, 0, 40,
                                 TAG, "[getHarewareAccelerationStrategy] using cloud strategy");
                return lstServerStrategy;
            }

            // API 16 and later prefers MediaCodec unless the model is blacklisted for it;
            // otherwise API 14 and later tries stagefright if the native layer allows it and the
            // model is not blacklisted; in both cases software stays as the last fallback.
            if (VcSystemInfo.getOsVerInt() >= 16 && !isInvolvedInBlacklist(4)) {
                LogUtil.printTag(FILE_NAME, 0, 40,
                                 TAG, "[getHarewareAccelerationStrategy] local mediacodec");
                lstStrategy.clear();
                lstStrategy.add(4);
                lstStrategy.add(1);
            } else if (VcSystemInfo.getOsVerInt() >= 14 && PlayerNative.isCanTryHwDec()
                       && !isInvolvedInBlacklist(3)) {
                LogUtil.printTag(FILE_NAME, 0, 40,
                                 TAG, "[getHarewareAccelerationStrategy] local stagefright");
                lstStrategy.clear();
                lstStrategy.add(3);
                lstStrategy.add(1);
            } else {
                LogUtil.printTag(FILE_NAME, 0, 40,
                                 TAG, "[getHarewareAccelerationStrategy] unsupported OS");
                s_HaStrategyCode = 5;
                lstStrategy.clear();
                lstStrategy.add(1);
                return lstStrategy;
            }
        } catch (Exception e) {
            // Any exception while parsing or probing yields software only with code 1.
            LogUtil.e("PlayerStrategy", e);
            s_HaStrategyCode = 1;
            lstStrategy.clear();
            lstStrategy.add(1);
            return lstStrategy;
        }
        return lstStrategy;
    } // getHarewareAccelerationStrategy

    /**
     * debug环境下硬解策略
     * 
     * @param appEnv
     * @param format
     * @return
     */
    public static ArrayList<Integer> getHarewareAccelerationStrategy_debug(Context appEnv, int format) {
        // 默认为软解
        ArrayList<Integer> lstStrategy = new ArrayList<Integer>();
        // 软解：1，OMX硬解：2，stagefright：3，MediaCodec：4
        lstStrategy.add(1);

        // Same flow as the normal strategy, but driven by the test list and without the
        // user-switch, OS-version and blacklist checks.
        if (TextUtils.isEmpty(getHa_test_list())) {
            s_HaStrategyCode = 3;
            return lstStrategy;
        } // 不支持硬解

        try {
            ArrayList<Integer> lstServerStrategy = new ArrayList<Integer>();

            if (!parseHACloudStrategyList(lstServerStrategy, getHa_test_list())) {
                return lstServerStrategy;
            } if (VcSystemInfo.getOsVerInt() >= 16) {
                lstStrategy.clear();
                lstStrategy.add(4);
                lstStrategy.add(1);
            } else if (PlayerNative.isCanTryHwDec()) {
                lstStrategy.clear();
                lstStrategy.add(3);
                lstStrategy.add(2); ///add omx
                lstStrategy.add(1);
            } else {
                s_HaStrategyCode = 5;
                lstStrategy.clear();
                lstStrategy.add(1);
            }
        } catch (Exception e) {
            LogUtil.e("PlayerStrategy", e);
            s_HaStrategyCode = 1;
            lstStrategy.clear();
            lstStrategy.add(1);
            return lstStrategy;
        }
        return lstStrategy;
    } // getHarewareAccelerationStrategy_debug

    /**
     * 判断系统是否支持DD+
     */
    public static boolean isDDPlusSupported() {
        boolean bSupportDDPlus = false;

        try {
            boolean bHasDDplusProfile = false;
            // Reflection on MediaCodecList and MediaCodecInfo enumerates the codecs; any
            // reflection or cast failure reports no support.
            Class<?> mediaCodecList = Class.forName("android.media.MediaCodecList");
            Method getCodecCount = mediaCodecList.getDeclaredMethod("getCodecCount");
            Method getCodecInfoAt = mediaCodecList.getDeclaredMethod("getCodecInfoAt", int.class);

            final Class<?> mediaCodecInfoClass = Class.forName("android.media.MediaCodecInfo");
            final Method getSupportedTypes = mediaCodecInfoClass.getDeclaredMethod("getSupportedTypes");

            Object resultCodeCount = getCodecCount.invoke(null);
            int iCount = ((Integer)resultCodeCount).intValue();

            // Stops at the first codec advertising E-AC-3 under either MIME name; the inner break
            // only leaves the type loop, so the outer condition is what ends the scan.
            for (int i = 0; i < iCount && !bHasDDplusProfile; i++) {
                Object resultInfoAt = getCodecInfoAt.invoke(null, i);
                String[] types = (String[])getSupportedTypes.invoke(resultInfoAt);

                for (final String type : types) {
                    if (type.equals("audio/eac3") || type.equals("audio/ec3")) {
                        bHasDDplusProfile = true;
                        break;
                    }
                }
            }
            bSupportDDPlus = bHasDDplusProfile;
        } catch (Exception e) {
            bSupportDDPlus = false;
        }

        return bSupportDDPlus;
    }

    /**
     * 判断系统是否支持DOLBY DS
     */
    public static boolean isDolbyDSSupported() {
        boolean bSupportDolbyDS = false;
        String dolby_ds = null;

        try {
            // Reads the system property through reflection; any non-blank value, e.g. "0", counts
            // as support, while a blank or failed read does not.
            Class<?> mSystemProperties = Class.forName("android.os.SystemProperties");
            Method mMethod_get = mSystemProperties.getMethod("get", String.class);
            dolby_ds = (String)mMethod_get.invoke(mSystemProperties, "dolby.ds.state");
        } catch (Exception e) {
            e.printStackTrace();
            dolby_ds = null;
        }
        bSupportDolbyDS = (dolby_ds != null && !dolby_ds.trim().equals("")) ? true : false;
        return bSupportDolbyDS;
    }

    /**
     * 是否使能硬件解码
     *
     * @return true则启用,false反之（读取设置失败时返回false）
     */
    public static boolean isEnabledHWDec(Context appEnv) {
        boolean isOpenHARDWARE = false;

        try {
            SharedPreferences mPrefs = appEnv.getSharedPreferences(appEnv.getPackageName() + "_preferences",
                                       Context.MODE_PRIVATE);

            // A missing key defaults to enabled, so only an explicit false turns hardware decoding
            // off; the catch below turns a read failure into disabled.
            isOpenHARDWARE = mPrefs.getBoolean(HARDWARE_ACCELERATE_STATE, true);
            LogUtil.printTag(FILE_NAME, 0, 40,
                             TAG, "[isEnabledHWDec] Get HA user setting:" + isOpenHARDWARE);

        } catch (Exception e) {
            LogUtil.e(TAG, e);
            isOpenHARDWARE = false;
            LogUtil.printTag(FILE_NAME, 0, 40,
                             TAG, "[isEnabledHWDec] Failed to get HA user setting");
        }

        return isOpenHARDWARE;
    }

    // 指定播放器是否支持该格式
    private static boolean isFormatSupported(int playerType, int avFormat) {
        // When the config forces the self player, type 2 supports every format and type 1 none,
        // whatever avFormat is.
        if (forceUseFFmpegPlayer()) {
            return 2 == playerType;
        }

        // Otherwise type 1 takes only whole MP4 (6) and type 2 takes everything else, so each
        // format belongs to exactly one type; any other playerType returns false.
        if (1 == playerType) {
            return PlayerCommonEnum.PLAYER_AV_FORMAT_VOD_WHOLE_MP4 == avFormat;
        } else if (2 == playerType
                   && PlayerCommonEnum.PLAYER_AV_FORMAT_VOD_WHOLE_MP4 != avFormat) {
            return true;
        }

        return false;
    }

    /**
     * 判断设备是否在指定的硬加速方式黑名单中
     *
     * @param nHADecoderType 1:无,2:OMX,3:stagefright,4:MediaCodec
     */
    private static boolean isInvolvedInBlacklist(int nHADecoderType) {
        // Types 2 to 4 each read their own comma-separated model list from config; any other type,
        // including 1, has an empty list and never matches.
        String mBlacklist = "";

        if (2 == nHADecoderType) {
            mBlacklist = MediaPlayerConfig.PlayerConfig.getHa_omx_blacklist();
        } else if (3 == nHADecoderType) {
            mBlacklist = MediaPlayerConfig.PlayerConfig.getHa_stagefright_blacklist();
        } else if (4 == nHADecoderType) {
            mBlacklist = MediaPlayerConfig.PlayerConfig.getHa_mediacodec_blacklist();
        } else {
            mBlacklist = "";
        }

        LogUtil.printTag(FILE_NAME, 0, 40,
                         TAG, "[isInvolvedInBlacklist] blacklist: " + mBlacklist);
        if (TextUtils.isEmpty(mBlacklist)) {
            return false;
        }

        try {
            // Each entry is compared whole against Build.MODEL ignoring case but without trimming,
            // so "A, B" matches model "A" but not "B".
            String strModel[] = mBlacklist.split(",");
            if (strModel != null) {
                for (int i = 0; i < strModel.length; i++) {
                    if (Build.MODEL.equalsIgnoreCase(strModel[i])) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e("PlayerStrategy", e);
        }
        return false;
    }

    public static boolean isSelfPlayerAvailable(Context context) {
        // Available when GetPlayerInstance yields non-null; selectPlayer checks this before it
        // calls into that instance.
        PlayerNative playerNative = PlayerNative.GetPlayerInstance(context);
        return null != playerNative;
    }

    /**
     * 解析硬解策略
     *
     * @param lstCloudStrategy
     * @param strCloudStrategy
     * @return 配置为ha_auto时返回true，否则返回false
     */
    private static boolean parseHACloudStrategyList(ArrayList<Integer> lstCloudStrategy, String strCloudStrategy) {
        // Returns true only for the exact, case-sensitive "ha_auto", leaving the list empty for
        // the caller's local detection; otherwise the list holds the decoders named.
        boolean bUseCloudStrategy = false;
        lstCloudStrategy.clear();
        try {
            if (TextUtils.isEmpty(strCloudStrategy)) {
                // 软解：1，OMX硬解：2，
                // stagefright：3，
                // MediaCodec：4
                lstCloudStrategy.add(1);
                bUseCloudStrategy = false;
            } else if (TextUtils.equals("ha_auto", strCloudStrategy)) {
                bUseCloudStrategy = true;
            }
            else {
                // ha_omx,ha_stagefright,ha_mediacodec,ha_software
                String[] strArray = strCloudStrategy.split(",");
                if (strArray == null) {
                    lstCloudStrategy.add(1);
                } else {
                    for (int i = 0; i < strArray.length; i++) {
                        if ("ha_omx".equalsIgnoreCase(strArray[i])) {
                            lstCloudStrategy.add(2);
                        } else if ("ha_stagefright".equalsIgnoreCase(strArray[i])) {
                            lstCloudStrategy.add(3);
                        } else if ("ha_mediacodec".equalsIgnoreCase(strArray[i])) {
                            lstCloudStrategy.add(4);
                        } else if ("ha_software".equalsIgnoreCase(strArray[i])) {
                            lstCloudStrategy.add(1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e("PlayerStrategy", e);
            lstCloudStrategy.clear();
            lstCloudStrategy.add(1);
            bUseCloudStrategy = false;
        }

        // A result of exactly [1] sets code 3, whether it came from an empty string, an exception
        // or "ha_software".
        if (1 == lstCloudStrategy.size() && 1 == lstCloudStrategy.get(0)) {
            s_HaStrategyCode = 3;
        }
        return bUseCloudStrategy;
    }

    /*
     * 结合版本号，类型等选择合适的播放器
     */
    public static int selectPlayer(Context context, TVK_PlayerVideoInfo videoInfo, String tvkDef, int avFormat, String url) {
        int playerId; // 优选播放器;

        String playerLable;

        // Without the native player, only player 1 can be chosen here, though a forced id still
        // overrides it below.
        if (!isSelfPlayerAvailable(context)) {
            playerLable = "ANDROID, Force SysPlayer, selfpalyer not support";
            playerId = 1;
        } else if (4 == videoInfo.getPlayType()) {
            playerId = 2;
            playerLable = "FFMPEG for local files";

            // Read rotation metadata from local mp4/mp3 files
            String strRotation = null;
            // Only urls ending exactly in ".mp4" or ".mp3" (case-sensitive) are probed; the
            // retriever handle is used only when positive and is closed right after the single
            // read.
            if (url.endsWith(".mp4") || url.endsWith(".mp3")) {
                PlayerNative playerNative = PlayerNative.GetPlayerInstance(context);
                long ptr = playerNative.openFFmpegMetadataRetriever(url);
                if (ptr > 0) {
                    strRotation = playerNative.extractFFmpegMetadata(ptr, PlayerCommonEnum.FFMPEG_METADATA_KEY_ROTATION);
                    playerNative.closeFFmpegMetadataRetriever(ptr);
                    LogUtil.printTag(FILE_NAME, 0, 20,
                                     "peter", "rotation:" + strRotation);
                }
            }
            // Any rotation value other than "0", e.g. "90", switches to player 1; a null value, an
            // unprobed file or "0" keeps player 2.
            if ((strRotation != null) && !strRotation.equals("0")) {
                // Use the system player if the video has rotation metadata
                playerId = 1;
                playerLable = "ANDROID for rotated local files";
            }
        }
        else if (5 == videoInfo.getPlayType()) {
            playerId = 1;
            playerLable = "ANDROID for external url";
        } else {
            LogUtil.printTag(FILE_NAME, 0, 20,
                             TAG, "Unknown playbackType:" + videoInfo.getPlayType());
            playerId = 2;
            playerLable = "FFMPEG by default";
        }

        // The forced id is applied last, so it wins over every branch above.
        if (0 != mForcePlayerID) {
            playerId = mForcePlayerID;
            playerLable = "User force player: " + mForcePlayerID;
        }
        LogUtil.printTag(FILE_NAME, 0, 40,
                         TAG, "[selectPlayer]:" + playerLable + ", chip:" + Build.CPU_ABI);

        return playerId;
    }

    public static void setHATotalErrCount(Context appEnv, int count) {
        try {
            SharedPreferences mPrefs = appEnv.getSharedPreferences(appEnv.getPackageName()
                                                                   + "_preferences", Context.MODE_PRIVATE);
            // apply() updates memory at once and writes to disk in the background without
            // reporting failure; exceptions from getting the preferences are only logged.
            mPrefs.edit().putInt(HARDWARE_TOTAL_ERR_COUNT, count).apply();
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }
    }

    /**
     * 配置云控测试用策略
     *
     * @param ha_test_list
     */
    public static void setHa_test_list(String ha_test_list) {
        // A non-empty string diverts later getHarewareAccelerationStrategy calls to the debug
        // variant; an empty or null string restores the normal path.
        PlayerStrategy.ha_test_list = ha_test_list;
    }

    public static String getAppKey() {
        return QQLIVE_appKey;
    }

    /*
     * 始终使用mp4格式
     */
    public static int getLiveStreamingFormat(Context context, TVK_PlayerVideoInfo videoInfo) {
        // Ignores both arguments and always returns 6, the whole-MP4 format code.
        return PlayerCommonEnum.PLAYER_AV_FORMAT_VOD_WHOLE_MP4;
    }

    // 是否是Key相关错误
    public static boolean isGetKeyErrCode(int iError_code) {
        // Membership test over two fixed sets of codes; any code not listed, e.g. 0, returns
        // false.
        if (-6 == iError_code || -7 == iError_code || 52 == iError_code || 60 == iError_code || 61 == iError_code
                || 62 == iError_code || 66 == iError_code || 67 == iError_code || 68 == iError_code || 70 == iError_code
                || 83 == iError_code)
        {
            return true;
        }

        if (-4 == iError_code || 50 == iError_code || 64 == iError_code || 81 == iError_code || 82 == iError_code) {
            return true;
        }

        return false;
    }
}
