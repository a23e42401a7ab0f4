/*
 * Loads thumbnail bitmaps on a fixed thread pool by turning each submitted Request into a task
 * that tries the in-memory ImageCache, then the cache file on disk, then either an HTTP download
 * or a local "file:" path. Downloads send a Range header from the size of a temp file, and
 * saveResponse checks status and headers, prepends the temp bytes when resuming, and writes a
 * complete body to the cache file or a partial one back to the temp file. Results reach the caller
 * through request.setStatus, with 0 for success and 2 for failure. Disk caches are initialised on
 * TaskExecutor from the constructor and can be flushed the same way later.
 */
package com.britenia.zanplayer.component.imagecache;

import android.graphics.Bitmap;

import com.britenia.zanplayer.component.imagecache.ThumbnailRequest.Request;
import com.britenia.zanplayer.component.net.APN;
import lib.common.core.component.http.HttpClientHolder;
import lib.common.core.component.task.TaskExecutor;
import app.display.AppBootstrap;
import app.display.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

public class ThumbnailDownloader {
    public static final String TAG = "ThumbnailDownloader";

    private static final int DEFAULT_THREADS = 2;
    /**
     * Starts at 2 and is raised in the constructor only when processors times
     * threads-per-processor is larger.
     */
    private int threadCount = DEFAULT_THREADS;
    /**
     * 缩略图缓存参数
     */
    private static final ThumbnailCacheParameters[] THUMBNAIL_SPECS = new ThumbnailCacheParameters[] {
            new ThumbnailCacheParameters("middle", 200, 400), // 中图
    };

    /**
     * Parallel to THUMBNAIL_SPECS, so a cacheType is an index into both arrays; with the single
     * spec only type 0 is valid, and clearCache and trimMemory touching caches[0] cover every
     * cache.
     */
    private ImageCache[] caches = new ImageCache[THUMBNAIL_SPECS.length];
    private ExecutorService executor;
    /**
     * Shared by all pool threads; onNetworkChanged resets it so later requests get a fresh client.
     */
    private HttpClientHolder clientHolder = new HttpClientHolder();

    public ThumbnailDownloader() {
        // Thresholds are multiplied by this factor and truncated, e.g. scale 1.5 turns 200 and 400
        // into 300 and 600.
        final float scale = AppBootstrap.getCacheScale();
        // 按比例系数创建各缩略图缓存
        for (int i = 0; i < caches.length; i++) {
            caches[i] = new ImageCache(THUMBNAIL_SPECS[i].cacheName,
                    THUMBNAIL_SPECS[i].cacheName,
                    (int)(THUMBNAIL_SPECS[i].memoryThreshold * scale),
                    (int)(THUMBNAIL_SPECS[i].persistenceThreshold * scale),
                    false);
        }

        // Disk cache setup runs on TaskExecutor, so the constructor does not wait on disk work.
        initCachesAsync();

        final int additionalThreads = AppBootstrap.getThreadsPerProcessor();

        // With 4 processors and 2 threads per processor the product 8 beats the default and the
        // pool gets 8 threads; a product of 2 or less keeps 2.
        if (DEFAULT_THREADS < Runtime.getRuntime().availableProcessors() * additionalThreads) {
            threadCount = Runtime.getRuntime().availableProcessors() * additionalThreads;
        }

        // Requests beyond threadCount wait in the pool's queue.
        executor = Executors.newFixedThreadPool(threadCount);

    }

    /**
     * Drains the body of a response that will not be read, so its connection is released; used on
     * the early BAD_STATUS returns before the main try block.
     */
    private static void consumeEntity(final HttpResponse response) {
        final HttpEntity entity = response.getEntity();
        if (entity != null) {
            try {
                entity.consumeContent();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 把HttpResponse的内容读入baos，完整时写入本地缓存文件，不完整时写入临时文件以便断点续传。
     *
     * @return DownloadStatus中的状态码
     */
    private int saveResponse(final String url, final int cacheType, final HttpResponse response,
            final long downloadResumingSize, final ByteArrayOutputStream baos) {

        if (null == response) {
            return DownloadStatus.NO_RESPONSE;
        }

        // The url argument here is the cache key from fetchImage; both paths are derived from it.
        final String tempFilePath = caches[cacheType].getTempFilePath(url);
        final String diskFilePath = caches[cacheType].getCacheFilePath(url);

        final int statusCode = response.getStatusLine().getStatusCode();

        // Only 200 and 206 are accepted; any other code drains the body and keeps the temp file
        // for a later try.
        if (HttpStatus.SC_OK != statusCode && HttpStatus.SC_PARTIAL_CONTENT != statusCode) {
            consumeEntity(response);
            return DownloadStatus.BAD_STATUS;
        }

        final Header[] receivedHeaders = response.getAllHeaders();
        // Both stay 0 when their headers are absent, and their sum is the expected total size
        // checked after reading.
        int contentLength = 0, contentRange = 0;
        boolean findContentRange = false;
        boolean conditionalUpdate = false;
        for (final Header oneHeader : receivedHeaders) {
            // 计算要写入到本地的内容，对断点续传的情况做特殊处理
            if ("Content-Range".toLowerCase()
                    .equals(oneHeader.getName().toLowerCase())) {
                // For a value such as "bytes 500-999/1000", begin is just past "bytes " and end is
                // the dash, giving 500; a value without a dash or a number throws outside the try
                // below, which fetchImage turns into UNKNOWN_ERROR.
                final int begin = oneHeader.getValue().indexOf("bytes ") + "bytes ".length();
                final int end = oneHeader.getValue().indexOf("-");
                contentRange = Integer.valueOf(oneHeader.getValue().substring(begin, end));
                // The server must resume exactly where the temp file ends, otherwise the partial
                // data cannot be joined and is discarded.
                if (contentRange != downloadResumingSize) {
                    caches[cacheType].deleteFromDisk(tempFilePath);
                    consumeEntity(response);
                    return DownloadStatus.BAD_STATUS;
                }

                findContentRange = true;
            }

            if ("Content-Length".toLowerCase().equals(oneHeader.getName().toLowerCase())) {
                // This is the length of this response's body only, not of the whole image when
                // resuming.
                contentLength = Integer.valueOf(oneHeader.getValue());
            }

            // 服务器要求不缓存时，不把内容写入本地
            if ("Cache-Control".toLowerCase().equals(oneHeader.getName().toLowerCase())) {
                // Only an exact "no-cache" or "no-store" value matches; a combined list of
                // directives does not set the flag.
                if (oneHeader.getValue().toLowerCase().equals("no-cache")
                        || oneHeader.getValue().toLowerCase().equals("no-store")) {
                    conditionalUpdate = true;
                }
            }
        }

        InputStream inputStream = null;
        HttpEntity entity = null;
        try {
            byte[] bytes = null;

            entity = response.getEntity();
            // Any exception from here on is caught below and ends in READ_FAILED; early returns
            // inside the try still run the finally that closes the stream and consumes the entity.
            inputStream = entity.getContent();

            final byte[] buffer = new byte[1024];

            int count = 0;

            // When resuming, the bytes already saved go into baos first so it ends up holding the
            // whole image.
            if (0 != downloadResumingSize) {
                // 断点续传
                if (false == findContentRange) {
                    // 没有Content-Range，删除临时文件
                    caches[cacheType].deleteFromDisk(tempFilePath);
                    // A 206 without Content-Range, or a 200 ignoring the Range, cannot be joined
                    // to the temp data, so the temp file is dropped.
                    return DownloadStatus.BAD_STATUS;
                } else {
                    // 读取临时文件中已下载的部分
                    final byte[] tempFileBytes = caches[cacheType].readFileBytes(tempFilePath);
                    if (null == tempFileBytes) {
                        caches[cacheType].deleteFromDisk(tempFilePath);
                        return DownloadStatus.BAD_STATUS;
                    } else {
                        baos.write(tempFileBytes, 0, tempFileBytes.length);
                    }
                }
            }

            // Reads in 1 KB chunks until end of stream, appending after any resumed bytes.
            while (-1 != (count = inputStream.read(buffer, 0, 1024))) {
                baos.write(buffer, 0, count);
            }
            baos.flush();

            // Resuming at 500 with Content-Range 500 and Content-Length 500 gives 500 old plus 500
            // new bytes, equal to 500 + 500; a fresh 200 needs size equal to Content-Length, so a
            // response without Content-Length and a non-empty body counts as incomplete.
            if (baos.size() == (contentLength + contentRange)) {
                bytes = baos.toByteArray();
                caches[cacheType].deleteFromDisk(tempFilePath);
                // With no-cache the complete bytes stay only in baos; WRITE_FAILED tells the
                // caller it may still decode them.
                if (!conditionalUpdate) {
                    caches[cacheType].writeFileBytes(diskFilePath, bytes);
                } else {
                    return DownloadStatus.WRITE_FAILED;
                }
            } else {
                // An incomplete body is kept as the temp file so the next request resumes from its
                // length.
                if (false == conditionalUpdate) {
                    caches[cacheType].writeFileBytes(tempFilePath, baos.toByteArray());
                }
                return DownloadStatus.BAD_STATUS;
            }

            return DownloadStatus.SUCCESS;
        } catch (Exception e) {
            // 出错时把已读到的内容保存为临时文件，供断点续传
            if (baos != null && !conditionalUpdate) {
                caches[cacheType].writeFileBytes(tempFilePath, baos.toByteArray());
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final IOException ex) {
                    ex.printStackTrace();
                }
            }

            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after the catch block above.
        return DownloadStatus.READ_FAILED;
    }

    /**
     * 从网络请求图片存入本地
     *
     * @return DownloadStatus中的状态码
     */
    private int fetchImage(final Request data, final String cacheKey, final String url,
            final int cacheType, final ByteArrayOutputStream baos) {

        final HttpClient client = clientHolder.getClient();
        final HttpGet get = new HttpGet(url);
        // Stores the live HttpGet on the request, making the in-flight call reachable from the
        // request object.
        data.httpGet = get;
        final String tempFilePath = caches[cacheType].getTempFilePath(cacheKey);
        // 获取断点下载的位置
        final long downloadResumingSize = caches[cacheType].getFileLength(tempFilePath);

        int status = DownloadStatus.SUCCESS;

        try {
            // The Range header is always sent, as "bytes=0-" for a fresh download, so the server
            // may answer 200 or 206.
            get.addHeader("Range", "bytes=" + downloadResumingSize + "-");

            final HttpResponse response = client.execute(get);

            status = saveResponse(cacheKey, cacheType, response, downloadResumingSize, baos);
        } catch (final ClientProtocolException e) {
            status = DownloadStatus.PROTOCOL_ERROR;
        } catch (final IOException e) {
            // Timeout subclasses map to their own codes; any other IOException becomes IO_ERROR.
            if (e instanceof ConnectTimeoutException) {
                status = DownloadStatus.CONNECT_TIMEOUT;
            } else if (e instanceof SocketTimeoutException) {
                status = DownloadStatus.SOCKET_TIMEOUT;
            } else {
                status = DownloadStatus.IO_ERROR;
            }
        } catch (final Exception e) {
            status = DownloadStatus.UNKNOWN_ERROR;
        }

        return status;
    }

    /**
     * 创建图片载入任务
     * @param request 图片载入需要的数据
     */
    private Callable<Request> createLoadTask(final Request request) {
        return new Callable<Request>() {
            public Request call() {
                // retries is set to the milliseconds between request.timestamp and the task
                // starting, and is subtracted again when attempts is computed.
                request.retries = (int) (System.currentTimeMillis() - request.timestamp);

                final String imagePath = caches[request.getType()].getCacheFilePath(request.getUrl());

                // This check is outside the try, so a request cancelled before starting returns
                // with no status change and no file deletion.
                if (request.cancelled) {
                    return request;
                }

                Bitmap bitmap = null;
                ByteArrayOutputStream baos = null;

                try {
                    // A usable memory hit skips the whole block and the finally reports success.
                    bitmap = caches[request.getType()].getBitmap(request.getUrl());

                    if (null == bitmap || bitmap.isRecycled()) {
                        // Cancellation returns from here on run the finally, which reports 2 and
                        // deletes the cache and temp files because bitmap is still null.
                        if (request.cancelled) {
                            return request;
                        }

                        final byte[] onDisk = caches[request.getType()].readFileBytes(imagePath);

                        bitmap = BitmapUtil.decodeBytes(onDisk);
                        // 找到本地文件的情况
                        if (null != bitmap) {
                            // A disk hit is promoted into the memory cache before the finally
                            // reports success.
                            caches[request.getType()].putBitmap(request.getUrl(), bitmap);
                            return request;
                        }

                        if (request.cancelled) {
                            return request;
                        }

                        // URLs starting with "http" go to the network; other schemes than "file:"
                        // fall through with no bitmap and are reported as failures.
                        if (request.getUrl().startsWith("http")
                                || request.getUrl().startsWith("https")) {
                            // 没有找到本地文件，从网络请求文件
                            baos = new ByteArrayOutputStream();

                            final int status = fetchImage(request, request.getUrl(),
                                    request.getUrl(), request.getType(), baos);

                            // WRITE_FAILED with data means a complete no-cache body; it is decoded
                            // for this request but, per the check below, kept out of the memory
                            // cache too.
                            if (DownloadStatus.SUCCESS == status
                                    || (DownloadStatus.WRITE_FAILED == status && baos.size() > 0)) {
                                final byte[] bytes = baos.toByteArray();
                                bitmap = BitmapUtil.decodeBytes(bytes);

                                if (null != bitmap && DownloadStatus.WRITE_FAILED != status) {
                                    caches[request.getType()].putBitmap(request.getUrl(), bitmap);
                                }

                                // A body that fails to decode leaves bitmap null, so the finally
                                // deletes the files and reports failure.
                                return request;
                            }

                            // 下载失败
                            return request;
                        } else if (request.getUrl().startsWith("file:")) {
                            // Strips the prefix, e.g. "file:/sdcard/a.jpg" becomes
                            // "/sdcard/a.jpg".
                            bitmap = BitmapUtil.decodeFile(request.getUrl()
                                    .substring("file:".length()));
                            if (null != bitmap) {
                                caches[request.getType()].putBitmap(request.getUrl(), bitmap);
                            }
                            return request;
                        }
                    }
                } catch (final OutOfMemoryError e) {
                    // Out of memory empties the memory cache before reporting failure; the finally
                    // runs afterwards and may set the status again.
                    clearCache();
                    updateRequestState(request, 2);
                    e.printStackTrace();
                } catch (final Exception e) {
                    updateRequestState(request, 2);
                    e.printStackTrace();
                } finally {
                    if (baos != null) {
                        try {
                            baos.close();
                        } catch (final IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // 图片下载后的报告
                    if (null != bitmap) {
                        // attempts gets the load time excluding the wait before the task started.
                        request.attempts = (int) (System.currentTimeMillis() - request.timestamp)
                                - request.retries;
                        request.bitmap = bitmap;
                        updateRequestState(request, DownloadStatus.SUCCESS);
                    } else {
                        // On failure both the cache file and the temp file are deleted, including
                        // any partial data saveResponse just saved, so the next request downloads
                        // from byte 0.
                        caches[request.getType()].deleteFromDisk(imagePath);
                        final String tempFilePath = caches[request.getType()]
                                .getTempFilePath(request.getUrl());
                        caches[request.getType()].deleteFromDisk(tempFilePath);
                        updateRequestState(request, 2);
                    }
                }
                return request;
            }
        };
    }

    /**
     * 图片载入结果回调，只把0（成功）和2（失败）通知给请求
     */
    private void updateRequestState(final Request request, final int status) {
        // Only 0 and the literal 2 used by createLoadTask reach the request; any other value is
        // ignored.
        switch (status) {
            case DownloadStatus.SUCCESS:
                request.setStatus(status);
                break;
            case 2:
                request.setStatus(status);
                break;
        }
    }

    /**
     * 该URL是否已经缓存，不保证是最新版本。如果文件存在且有内容
     */
    public boolean isCached(final String imageUrl, final int type) {
        // A null URL is never cached; an out-of-range type throws instead of returning false.
        if (null == imageUrl) {
            return false;
        }
        // 本地该文件是否存在
        final String tempFilePath = caches[type].getCacheFilePath(imageUrl);
        final File tempFile = new File(tempFilePath);
        // Checks only that a non-empty cache file exists, not its freshness; temp files are not
        // counted.
        if (tempFile.exists() && tempFile.isFile() && tempFile.length() > 0) {
            return true;
        }
        return false;
    }

    protected void initCachesAsync() {
        TaskExecutor.getInstance().execute(new Runnable(){
            @Override
            public void run() {
                for (int i = 0; i < caches.length; i++) {
                    // Uses the unscaled spec value, so only caches with a positive persistence
                    // threshold get a disk cache.
                    if (THUMBNAIL_SPECS[i].persistenceThreshold > 0) {
                        caches[i].initDiskCache();
                    }
                }
            }
        });
    }

    public void flushCachesAsync() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < caches.length; i++) {
                    if (THUMBNAIL_SPECS[i].persistenceThreshold > 0) {
                        caches[i].flushDiskCache();
                    }
                }
            }
        });
    }

    /**
     * The Future yields the same Request object; its outcome is read from the status set on it.
     */
    public Future<Request> submitRequest(final Request request) {
        final Callable<Request> task = createLoadTask(request);
        if (task != null) {
            return executor.submit(task);
        } else {
            return null;
        }
    }

    public Bitmap getBitmap(final String url, final int cacheType) {
        return caches[cacheType].getBitmap(url);
    }

    public int getThreadCount() {
        return threadCount;
    }

    /**
     * Empties caches[0], which with the single spec is every cache.
     */
    public void clearCache() {
        caches[0].clear();
    }

    public void onNetworkChanged(final APN newAPN) {
        // Replaces the shared client so requests after the switch use a new connection setup.
        clientHolder.resetClient();
    }

    public void putBitmap(final Bitmap bitmap, final String url, final int cacheType) {
        caches[cacheType].putBitmap(url, bitmap);
    }

    public void trimMemory() {
        // Trims only caches[0], passing the factor 0.5f through to its trimMemory.
        caches[0].trimMemory(0.5f);
    }

}
