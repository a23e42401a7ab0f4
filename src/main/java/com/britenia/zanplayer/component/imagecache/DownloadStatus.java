package com.britenia.zanplayer.component.imagecache;

/**
 * 图片下载状态
 */
public interface DownloadStatus {
    /**
     * 成功下载
     */
    public static final int SUCCESS = 0;
    /**
     * 连接超时
     */
    public static final int CONNECT_TIMEOUT = 102;
    /**
     * 数据传输超时
     */
    public static final int SOCKET_TIMEOUT = 103;
    /**
     * IO错误
     */
    public static final int IO_ERROR = 104;

    /**
     * 其他协议错误
     */
    public static final int PROTOCOL_ERROR = 105;
    /**
     * 未知错误
     */
    public static final int UNKNOWN_ERROR = 106;

    /*
     * 对服务器访问后出现的错误
     */
    /**
     * 没有收到服务器回应
     */
    public static final int NO_RESPONSE = 111;
    /**
     * 服务器不是预期回应
     */
    public static final int BAD_STATUS = 112;
    /**
     * 读取或保存数据时出错
     */
    public static final int READ_FAILED = 113;
    /**
     * 下载完整，但服务器要求不缓存，未写入本地
     */
    public static final int WRITE_FAILED = 114;
}
