package com.tencent.qqlive.mediaplayer.config;

import java.util.ArrayList;

/**
 * Player settings, static for the whole process. Nothing here is fetched from a server, so every
 * value keeps its default: the player is chosen by PlayerStrategy, hardware decoding is off, and
 * no model is blacklisted.
 */
public class MediaPlayerConfig {

    public static class PlayerConfig {
        // "self" forces the self-developed player; anything else lets PlayerStrategy decide.
        private static String vod_player = "";
        // Cloud hardware decoding list, e.g. "ha_mediacodec,ha_software" or "ha_auto"; empty is
        // software only.
        private static String ha_test_list = "";
        private static boolean is_force_ha = false;
        // Comma separated Build.MODEL names for each hardware decoder.
        private static String ha_omx_blacklist = "";
        private static String ha_stagefright_blacklist = "";
        private static String ha_mediacodec_blacklist = "";
        // Hardware decoding failures after which only software is tried.
        private static int ha_max_err = 3;
        private static int buffer_pool_avgSize = 10;
        private static int min_buffering_time = 1000;
        private static int max_buffering_time = 10000;
        private static int primary_url_retry_times = 3;
        private static int bak_url_retry_times = 3;
        private static int max_retry_times_once = 3;
        // Consecutive MediaCodec buffer timeouts allowed before the audio decoder is reported.
        private static int mediacodec_inputbuffer_timeout = 10;
        private static int mediacodec_outputbuffer_timeout = 10;

        public static String getVod_player() {
            return vod_player;
        }

        public static String getHa_test_list() {
            return ha_test_list;
        }

        public static boolean isIs_force_ha() {
            return is_force_ha;
        }

        public static String getHa_omx_blacklist() {
            return ha_omx_blacklist;
        }

        public static String getHa_stagefright_blacklist() {
            return ha_stagefright_blacklist;
        }

        public static String getHa_mediacodec_blacklist() {
            return ha_mediacodec_blacklist;
        }

        public static int getHa_max_err() {
            return ha_max_err;
        }

        public static int getBuffer_pool_avgSize() {
            return buffer_pool_avgSize;
        }

        public static int getMin_buffering_time() {
            return min_buffering_time;
        }

        public static int getMax_buffering_time() {
            return max_buffering_time;
        }

        public static int getPrimary_url_retry_times() {
            return primary_url_retry_times;
        }

        public static int getBak_url_retry_times() {
            return bak_url_retry_times;
        }

        public static int getMax_retry_times_once() {
            return max_retry_times_once;
        }

        public static int getMediacodec_inputbuffer_timeout() {
            return mediacodec_inputbuffer_timeout;
        }

        public static int getMediacodec_outputbuffer_timeout() {
            return mediacodec_outputbuffer_timeout;
        }
    }

    /**
     * Ad player settings by content id; PlayerStrategy.getAdConfig falls back to globalConfig.
     */
    public static class AdPlayerConfig {
        public static ArrayList<AdConfig> singleConfigs = null;
        public static AdConfig globalConfig = new AdConfig();
    }

    public static class AdConfig {
        private String cid = "";

        public String getCid() {
            return cid;
        }
    }
}
