/*
 * A mutable record of one song download: key, song id, URL, target file path, byte counts, a state
 * code from 0 to 5 and the id of its service request. All of these are public and are changed
 * directly by DownloadModel. It also hashes song ids into task keys and tracks how old its URL
 * fetcher is.
 */
package com.britenia.zanplayer.business.download.model;

import android.content.Context;

import com.britenia.zanplayer.business.remote.SongInfoLoader;
import com.britenia.zanplayer.component.download.SpeedCalculator;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DownloadTask
{
    public static final int STATE_IDLE = 0;
    public static final int STATE_QUEUED = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_FINISHED = 4;
    public static final int STATE_DELETED = 5;
    public String url;
    public String songId;
    public String filePath;
    public String hqDownload;
    /**
     * Starts at 3 until DownloadModel assigns a state.
     */
    public int state = 3;
    public String taskKey;
    public String singerName;
    public String albumName;
    public String albumUrl;
    public long totalBytes;
    public long downloadedBytes = 0L;
    public long trialOnly = 0L;
    /**
     * Stays -1 while no service request is active.
     */
    public int requestId = -1;
    public SpeedCalculator speedTracker;
    public SongInfoLoader urlFetcher = null;
    public String errorMessage;
    public long fetchTime = 0L;

    /**
     * Takes the MD5 of the string's bytes in the platform charset and writes each signed byte with
     * Integer.toHexString, so the key's length varies: byte 10 gives "a" and byte -1 gives
     * "ffffffff". Null or empty input, or no MD5 provider, gives null.
     */
    public static String computeKey(String strUrl)
    {
        if ((strUrl == null) || (strUrl.length() <= 0))
        {
            return null;
        }
        try
        {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(strUrl.getBytes());
            byte[] byteDigest = digester.digest();
            StringBuffer strBuffer = new StringBuffer();
            byte[] digest = byteDigest;
            for (byte b : digest)
            {
                strBuffer.append(Integer.toHexString(b));
            }
            return new String(strBuffer);
        }
        catch (NoSuchAlgorithmException e)
        {
            return null;
        }
    }

    /**
     * fetchTime is in seconds. A fetcher made at second 100 counts as expired from second 121,
     * since only more than 20 seconds passes the test. With no fetcher it is always expired.
     */
    public boolean isUrlExpired(){
        if(urlFetcher == null)
            return true;
        long currentTime = System.currentTimeMillis() / 1000L;
        long lTimePassedS = currentTime - fetchTime;
        if (lTimePassedS > 20)
            return true;
        return false;
    }

    public void createFetcher(Context context){
        if(urlFetcher != null){
            urlFetcher = null;
        }

        urlFetcher = new SongInfoLoader(context);
        this.fetchTime = (System.currentTimeMillis() / 1000L);
    }

    public boolean isQueued()
    {
        return (this.state == 0) || (this.state == 1);
    }

    public boolean isUnfinished()
    {
        return (this.state != 4) && (this.state != 5);
    }
}
