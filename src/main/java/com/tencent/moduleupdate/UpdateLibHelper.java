/*
 * Holds string constants naming native library files, the update modules that group them by CPU
 * variant, default version strings, and switch keys for automatic dex and library updates. Most
 * libraries come as a base name plus _mips and _x86 forms, with player core and codec also in a
 * _neon form. Module names follow a similar suffix pattern. The class has no methods or state, so
 * other code reads these values directly.
 */
package com.tencent.moduleupdate;

public class UpdateLibHelper
{
  /**
   * The string values are the keys themselves, spelling included. Renaming a constant leaves its
   * key unchanged, while editing the value yields a different key.
   */
  public static final String DEX_AUTO_UPDATE_ENBALE = "dex_update_enalbe";
  public static final String LIB_AUTO_UPDATE_ENABLE = "lib_update_enalbe";
  /**
   * File names keep the lib prefix and the .so suffix. TSystemLoad.LoadLibrary strips both, so
   * LIB_C_KEY_GENERATATOR_X86 loads as "ckeygenerator_x86".
   */
  public static final String LIB_C_KEY_GENERATATOR = "libckeygenerator.so";
  public static final String LIB_C_KEY_GENERATATOR_MIPS = "libckeygenerator_mips.so";
  public static final String LIB_C_KEY_GENERATATOR_X86 = "libckeygenerator_x86.so";
  public static final String LIB_NON_P2P_PROXY = "libnonp2pproxy.so";
  public static final String LIB_NON_P2P_PROXY_MIPS = "libnonp2pproxy_mips.so";
  public static final String LIB_NON_P2P_PROXY_X86 = "libnonp2pproxy_x86.so";
  public static final String LIB_P2P_PROXY = "libp2pproxy.so";
  public static final String LIB_P2P_PROXY_MIPS = "libp2pproxy_mips.so";
  public static final String LIB_P2P_PROXY_X86 = "libp2pproxy_x86.so";
  public static final String LIB_PI_LOG = "libpilog.so";
  /**
   * Player core and codec add a _neon form alongside _mips and _x86, and their base names carry no
   * suffix.
   */
  public static final String LIB_PLAYER_CORE_MIPS = "libPlayerCore_mips.so";
  public static final String LIB_PLAYER_CORE_NEON = "libPlayerCore_neon.so";
  public static final String LIB_PLAYER_CORE_X86 = "libPlayerCore_x86.so";
  public static final String LIB_PlAYER_CORE = "libPlayerCore.so";
  public static final String LIB_STA_JNI = "libsta_jni.so";
  public static final String LIB_STA_JNI_MIPS = "libsta_jni_mips.so";
  public static final String LIB_STA_JNI_X86 = "libsta_jni_x86.so";
  public static final String LIB_TX_CODEC = "libTxCodec.so";
  public static final String LIB_TX_CODEC_MIPS = "libTxCodec_mips.so";
  public static final String LIB_TX_CODEC_NEON = "libTxCodec_neon.so";
  public static final String LIB_TX_CODEC_X86 = "libTxCodec_x86.so";
  public static final String LIB_WASABI_JNI = "libWasabiJni.so";
  /**
   * Module identifiers use the same _mips and _x86 suffixes as the libraries. The base player core
   * module carries _c instead.
   */
  public static final String MODULE_CKEY = "ckey";
  public static final String MODULE_CKEY_MIPS = "ckey_mips";
  public static final String MODULE_CKEY_X86 = "ckey_x86";
  public static final String MODULE_DEFAULT_VERSION = "V0.0.0.0";
  public static final String MODULE_DEFAULT_VERSION_MIPS = "V_MIPS0.0.0.0";
  public static final String MODULE_DEFAULT_VERSION_X86 = "V_X860.0.0.0";
  public static final String MODULE_LOG = "log";
  public static final String MODULE_NON_P2P = "nonp2p";
  public static final String MODULE_NON_P2P_MIPS = "nonp2p_mips";
  public static final String MODULE_NON_P2P_X86 = "nonp2p_x86";
  public static final String MODULE_OMX_HW_DEC = "omx_hw_dec";
  public static final String MODULE_PLAYER_CORE_C = "player_core_c";
  public static final String MODULE_PLAYER_CORE_MIPS = "player_core_mips";
  public static final String MODULE_PLAYER_CORE_NENO = "player_core_neon";
  public static final String MODULE_PLAYER_CORE_X86 = "player_core_x86";
  public static final String MODULE_STATISTICS = "statistics";
  public static final String MODULE_STATISTICS_MIPS = "statistics_mips";
  public static final String MODULE_STATISTICS_X86 = "statistics_x86";
  public static final String MODULE_WASABI = "wasabi";
  /**
   * Switch key for the System.loadLibrary path, written in the same style as the update keys.
   */
  public static final String SO_LOADLIBERARY_ENABLE = "so_loadLibrary_enable";
}
