/*
 * Holds the hosts, endpoint paths and full page URLs the app talks to, and builds API URLs that
 * carry the current login credentials from LoginHelper.
 */
package app.config;

import android.content.Context;

import com.britenia.zanplayer.business.login.model.LoginHelper;

import java.util.Map;

/**********************************************************************
 * <p/>
 *
 * @describe 配置类，用来存放url地址
 *              <p/>
 **********************************************************************/
public class UrlConfig {

  public static final String SEND_CODE_PATH = "/user/sendcode";

  /**
   * Reassigning a host at runtime does not update the URLs derived from it below, because those
   * were concatenated during class initialisation, which runs before any such assignment takes
   * effect.
   */
  public static String PAY_HOST = "pay.paysite.example";
  public static String WWW_HOST = "www.musicsite.example";
  public static String API_HOST = "api.musicsite.example";
  public static String USER_HOST = "user.musicsite.example";
  public static String STATIC_HOST = "static.musicsite.example";
  public static String WEB_HOST = "www.appsite.example";

  public static final String USER_BOX_PATH = "/box/userbox";
  public static final String FAV_BOX_PATH = "/fav/box";
  public static final String DEL_BOX_PATH = "/box/delbox";
  public static final String ALBUM_PATH = "/box/asalbum";
  public static final String BOX_INFO_PATH = "/box/userboxinfo";
  public static final String BOX_M_PATH = "/box/boxm";

  public static final String FEEDBACK_PATH = "/profile/feedback";
  public static final String PASSWORD_PATH = "/user/password";
  public static final String PASSWORD_PHONE_PATH = "/user/passwordphone";
  public static final String EMAIL_PATH = "/user/email";
  public static final String PHONE_PATH = "/user/phone";

  public static String API_BASE = "https://" + API_HOST;
  public static String VERSION_URL = "https://" + WEB_HOST + "/version_android.json";
  public static String SHARE_LOGO_URL =
      "https://" + STATIC_HOST + "/logos/app-share.png";

  public static String BOX_API_URL = "https://" + USER_HOST + "/api/box";
  public static String AVATAR_API_URL = "https://" + USER_HOST + "/api/avatar";

  public static String ABOUT_API_URL = "https://" + API_HOST + "/about/android";

  public static String ABOUT_URL = "https://" + WWW_HOST + "/site/about.html";
  public static String CONTACT_URL = "https://" + WWW_HOST + "/site/contact.html";
  public static String PRIVACY_URL = "https://" + WWW_HOST + "/site/privacy.html";
  public static String SERVICE_URL = "https://" + WWW_HOST + "/site/service.html";
  public static String COPYRIGHT_URL = "https://" + WWW_HOST + "/site/copyright.html";
  public static String RELEASE_URL = "https://" + WWW_HOST + "/site/release.html";
  public static String PRAY_URL = "https://" + WWW_HOST + "/site/pray.html";
  public static String REGISTER_URL = "https://" + WWW_HOST + "/user/register";
  public static String FORGOT_URL = "https://" + WWW_HOST + "/user/forgot";
  public static String HELP_URL = "https://" + WWW_HOST + "/help/306_1.html";

  // 带上那些完成用户鉴权的bduss和token
  public static String buildUrl(Context context, String path, Map<String, Object> params) {
    // With params {page=2} the query becomes ?&page=2& before the auth pair, giving
    // ?&page=2&token=<token>&bduss=<bduss>; with null or empty params it is just
    // ?token=<token>&bduss=<bduss>.
    String param = "?";
    if (params != null && !params.isEmpty()) {
      // Values are appended in their string form in the map's iteration order, so a null value is
      // written as the text null.
      for (String key : params.keySet()) {
        param += "&" + key + "=" + params.get(key);
      }
      param += "&";
    }
    // Both values are read from LoginHelper on every call, so a changed login is reflected in the
    // next URL built.
    param += "token=" + LoginHelper.getInstance(context).getEncryptedBduss();
    param += "&bduss=" + LoginHelper.getInstance(context).getBdussOrPlaceholder();
    // A path starting with http is treated as an absolute URL and only gets the query appended;
    // anything else is prefixed with API_BASE. A null path throws NullPointerException here.
    if (path.startsWith("http")) {
      return path + param;
    }
    return UrlConfig.API_BASE + path + param;
  }
}
