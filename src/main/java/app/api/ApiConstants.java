package app.api;

/**
 * Codes the server returns in a reply's mErrorCode. They are numeric strings, so code that reads
 * mErrorCode with getLong gets the same values.
 */
public class ApiConstants {

    public static final String SUCCESS_CODE = "0";

    /** Sending the SMS verification code failed. */
    public static final String CODE_SEND_FAILED = "1";
    public static final String PHONE_NOT_EXIST = "2";
    public static final String PHONE_FORMAT_ERROR = "3";
    /** The phone number is already bound to an account. */
    public static final String PHONE_EXISTS = "4";

    public static final String CODE_PASSWORD_ERROR = "5";
    public static final String CODE_EMAIL_EXIST = "6";
    public static final String CODE_EMAIL_FORMAT_ERROR = "7";

    /** Adding a song to a box: the song is already in it. */
    public static final String ADD_EXIST = "8";
    /** Adding a song to a box: the box holds no more songs. */
    public static final String ADD_FULL = "9";
}
