/*
 * Downloads one HTTP resource into a file, resuming at a byte offset when the server answers with
 * a partial (206) response. start stores a RequestCallback and runs the request on the shared
 * AsyncHttpClient. fileListener then opens the file, writes each received chunk through a 128 KB
 * buffer and reports progress. The end or write-error path closes the file and reports the final
 * file position through onCompleted. currentOffset is shared by these callbacks and follows the
 * file pointer.
 */
package com.britenia.zanplayer.component.download;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.http.HttpUtil;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * <p>desc  断点续传.</p>
 */
public class ResumableDownload {
    /**
     * Timeout applied only by the URL constructor; the request constructor keeps whatever timeout
     * the given request already has.
     */
    public static int DEFAULT_TIMEOUT = 3000;

    public ResumableDownload(String url, long offset, String filename) {
        request = new AsyncHttpGet(url);
        request.setTimeout(DEFAULT_TIMEOUT);
        startOffset = offset;
        currentOffset = offset;
        file = new File(filename);
        // 做下保护
        file.getParentFile().mkdirs();
    }

    /**
     * Uses the caller's request as is; this class adds no Range header itself, and offset only
     * decides where a 206 body is written.
     */
    public ResumableDownload(AsyncHttpRequest request, long offset, String filename) {
        this.request = request;
        startOffset = offset;
        currentOffset = offset;
        file = new File(filename);
        // 做下保护
        file.getParentFile().mkdirs();
    }

    /* 请求 */
    private AsyncHttpRequest request;
    /* 起始偏移位置 */
    private long startOffset;
    /* 当前偏移位置 */
    private long currentOffset;
    /* 保存文件 */
    private File file;

    /**
     * Set by start; a non-null value also makes later start calls return null.
     */
    private com.koushikdutta.async.http.callback.RequestCallback<Long> callback;


    /**
     * Every end report goes through here, whether or not e is null, passing the byte count and
     * response on to onCompleted.
     */
    private void notifyFailure(Exception e, AsyncHttpResponse response, long currentLength) {
        if (callback != null) {
            callback.onCompleted(e, response, currentLength);
        }
    }

    private void notifyStart(AsyncHttpResponse response) {
        if (callback != null) {
            callback.onConnect(response);
        }
    }

    private void notifyProgress(AsyncHttpResponse response, long downloaded, long total) {
        if (callback != null) {
            callback.onProgress(response, downloaded, total);
        }
    }

    private com.koushikdutta.async.http.callback.HttpConnectCallback fileListener = new com.koushikdutta.async.http.callback.HttpConnectCallback() {
        @Override
        public void onConnectCompleted(final Exception e, final AsyncHttpResponse response) {
            if (e != null) {
                // No data callback has run yet at this point, so the count reported here, bytes
                // gained in this run, is zero.
                notifyFailure(e, response, currentOffset - startOffset);
                return;
            }

            notifyStart(response);

            // On a 206 the body holds only the remainder, so the start offset is added to get the
            // full size: an offset of 4096 and a Content-Length of 6000 give a total of 10096. Any
            // other status counts the body alone, and the body is written from byte 0.
            final long total = HttpUtil.contentLength(response.headers()) + (response.code() == 206 ? startOffset : 0);
            final long writeOffset = response.code() == 206 ? startOffset : 0;

            RandomAccessFile openedFile = null;
            final BufferedOutputStream bos;
            try {
                openedFile = new RandomAccessFile(file, "rw");
                // Writing resumes at startOffset on a partial (206) response, so bytes before it
                // are kept; a full response is written from the start. For example, an offset of
                // 4096 leaves the first 4096 bytes untouched; "rw" creates the file if it is missing.
                openedFile.seek(writeOffset);
                final RandomAccessOutputStream raos = new RandomAccessOutputStream(openedFile, writeOffset);
                // Writes collect in a 128 KB buffer before reaching the output stream over the
                // file.
                bos = new BufferedOutputStream(raos, 128 * 1024);
            } catch (Exception ex) {
                ex.printStackTrace();
                // If opening or seeking fails, the file is closed if it was opened and the failure
                // is reported; no data or end callback is installed in that case.
                if (openedFile != null) {
                    try {
                        openedFile.close();
                    } catch (Exception ex1) {
                    }
                }
                notifyFailure(ex, response, currentOffset);
                return;
            }
            final RandomAccessFile raf = openedFile;

            response.setDataCallback(new com.koushikdutta.async.callback.DataCallback() {
                @Override
                public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                    try {
                        while (bb.remaining() > 0) {
                            final ByteBuffer buffer = bb.remove();
                            // Copies the buffer's remaining bytes from its backing array, starting
                            // at arrayOffset plus position, then hands the buffer back with
                            // reclaim.
                            bos.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
                            ByteBufferList.reclaim(buffer);

                            // Progress follows the file position, which starts at the write
                            // offset, so downloaded counts from the start of the file.
                            currentOffset = raf.getFilePointer();
                            // Progress fires once for each buffer removed from the list, not once
                            // per data callback.
                            notifyProgress(response, currentOffset, total);
                        }
                    } catch (Exception ex) {
                        try {
                            bos.close();
                        } catch (Exception ex1) {
                        }
                        try {
                            currentOffset = raf.getFilePointer();
                            raf.close();
                        } catch (Exception ex1) {
                        }
                        // On a write error, both file handles are closed first, then the response,
                        // and the error is reported.
                        response.setEndCallback(null);
                        response.close();
                        notifyFailure(ex, response, currentOffset);
                    } finally {
                        // The list is recycled in every case, including after a write error.
                        bb.recycle();
                    }
                }
            });

            response.setEndCallback(new com.koushikdutta.async.callback.CompletedCallback() {
                @Override
                public void onCompleted(Exception ex) {
                    try {
                        // Closing the buffered stream first flushes bytes still held in memory
                        // before the final file position is read.
                        bos.close();
                    } catch (Exception ex1) {
                    }
                    try {
                        currentOffset = raf.getFilePointer();
                        raf.close();
                    } catch (Exception ex1) {
                    }
                    // This is the end-of-transfer report when no write error occurred, and ex is
                    // forwarded exactly as received.
                    notifyFailure(ex, response, currentOffset);
                }
            });
        }
    };

    /**
     * If an earlier call stored a non-null callback, this returns null and sends nothing, so such
     * an instance runs its request once.
     */
    public Future<AsyncHttpResponse> start(com.koushikdutta.async.http.callback.RequestCallback<Long> cb) {
        if (callback != null) {
            return null;
        }

        callback = cb;

        return AsyncHttpClient.getDefaultInstance().execute(request, fileListener);
    }
}
