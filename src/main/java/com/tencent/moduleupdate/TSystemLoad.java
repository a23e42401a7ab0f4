/*
 * Loads a native library by its file name through System.loadLibrary and returns whether it
 * loaded, logging the result instead of letting a load error escape.
 */
package com.tencent.moduleupdate;

import android.text.TextUtils;
import android.util.Log;

public class TSystemLoad {
  public TSystemLoad() {
  }
  
  /**
   * Both arguments must be non-empty; moduleName only appears in log text. Example: soFilePath
   * "libTxCodec.so" gives libName "TxCodec", which System.loadLibrary maps back to libTxCodec.so.
   */
  public static boolean LoadLibrary(String moduleName, String soFilePath) {
    if (!TextUtils.isEmpty(moduleName) && !TextUtils.isEmpty(soFilePath)) {
      // Strip the "lib" prefix and ".so" suffix to get the name System.loadLibrary expects
      String libName = soFilePath.substring(soFilePath.indexOf("lib") + 3, soFilePath.lastIndexOf(".so"));
      // A name such as "lib.so" leaves nothing between the prefix and the suffix.
      if (libName.isEmpty()) {
        return false;
      }
      try {
        System.loadLibrary(libName);
        Log.i("TSystemLoad",
            "[LoadLibrary] \u52a0\u8f7d\u6210\u529f. moduleName =" + moduleName + ", fileName =" + soFilePath
            + "\u6587\u4ef6\u8def\u5f84\uff1alib\u76ee\u5f55\u4e0b\u7684\u539f\u59cb\u6587\u4ef6");
        return true;
      } catch (Throwable e) {
        Log.i("TSystemLoad",
            "[LoadLibrary] \u52a0\u8f7d\u5931\u8d25. moduleName =" + moduleName + ", fileName =" + soFilePath
            + "\u6587\u4ef6\u8def\u5f84\uff1alib\u76ee\u5f55\u4e0b\u7684\u539f\u59cb\u6587\u4ef6"
            + e.toString());
        return false;
      }
    }
    Log.i("TSystemLoad", "some params invalid. moduleName =" + moduleName + ", fileName =" + soFilePath);
    return false;
  }
}
