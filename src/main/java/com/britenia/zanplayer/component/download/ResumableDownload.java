package com.britenia.zanplayer.component.download;

import com.koushikdutta.async.e0;
import com.koushikdutta.async.future.n0;
import com.koushikdutta.async.g0;
import com.koushikdutta.async.http.f0;
import com.koushikdutta.async.http.p;
import com.koushikdutta.async.http.s;
import com.koushikdutta.async.http.w;
import com.koushikdutta.async.http.x;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * <p>desc  断点续传.</p>
 */
public class ResumableDownload {
    /**
     * Only the URL constructor applies this value; a request passed in by the caller keeps its own
     * settings.
     */
    public static int DEFAULT_TIMEOUT = 3000;

    /**
     * filename must name a file inside a directory: getParentFile() is null for a bare name and
     * mkdirs() would then throw.
     */
    public ResumableDownload(String url, long offset, String filename) {
        request = new s(url);
        request.K(DEFAULT_TIMEOUT);
        // Both offsets start equal; only currentOffset advances as data is written.
        startOffset = offset;
        currentOffset = offset;
        file = new File(filename);
        // 做下保护
        file.getParentFile().mkdirs();
    }

    public ResumableDownload(w request, long offset, String filename) {
        this.request = request;
        startOffset = offset;
        currentOffset = offset;
        file = new File(filename);
        // 做下保护
        file.getParentFile().mkdirs();
    }

    /* 请求 */
    private w request;
    /* 起始偏移位置 */
    private long startOffset;
    /* 当前偏移位置 */
    private long currentOffset;
    /* 保存文件 */
    private File file;

    /**
     * Stays null until start() is called, so a non-null value means this download has already been
     * started.
     */
    private com.koushikdutta.async.http.m0.b_2<Long> callback;


    private void notifyFailure(Exception e, x response, long currentLength) {
        if (callback != null) {
            callback.a(e, response, currentLength);
        }
    }

    private void notifyStart(x response) {
        if (callback != null) {
            callback.c(response);
        }
    }

    private void notifyProgress(x response, long downloaded, long total) {
        if (callback != null) {
            callback.b(response, downloaded, total);
        }
    }

    private com.koushikdutta.async.http.m0.a_2 fileListener = new com.koushikdutta.async.http.m0.a_2() {
        @Override
        public void a(final Exception e, final x response) {
            if (e != null) {
                // The length reported here is the number of bytes gained since startOffset.
                notifyFailure(e, response, currentOffset - startOffset);
                return;
            }

            notifyStart(response);

            final long total = f0.a(response.j());

            RandomAccessFile openedFile = null;
            final BufferedOutputStream bos;
            try {
                openedFile = new RandomAccessFile(file, "rw");
                // Writing resumes at startOffset, so bytes before it are kept. For example, an
                // offset of 4096 leaves the first 4096 bytes untouched; "rw" creates the file if
                // it is missing.
                openedFile.seek(startOffset);
                final RandomAccessOutputStream raos = new RandomAccessOutputStream(openedFile, startOffset);
                // The buffer is 128 * 1024 = 131072 bytes.
                bos = new BufferedOutputStream(raos, 128 * 1024);
            } catch (Exception ex) {
                ex.printStackTrace();
                if (openedFile != null) {
                    try {
                        openedFile.close();
                    } catch (Exception ex1) {
                    }
                }
                notifyFailure(ex, response, currentOffset);
                return;
            }
            // This is a final copy so the anonymous callbacks below can capture the open file.
            final RandomAccessFile raf = openedFile;

            response.Y(new com.koushikdutta.async.y0.d_2() {
                @Override
                public void F(g0 emitter, e0 bb) {
                    try {
                        while (bb.T() > 0) {
                            final ByteBuffer buffer = bb.Q();
                            bos.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
                            e0.M(buffer);

                            // Progress follows the file position, which starts at startOffset, so
                            // downloaded counts from the start of the file.
                            currentOffset = raf.getFilePointer();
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
                        // On a write error, both file handles are closed first and the response is
                        // closed last.
                        response.close();
                    } finally {
                        bb.O();
                    }
                }
            });

            response.T(new com.koushikdutta.async.y0.a_2() {
                @Override
                public void g(Exception ex) {
                    try {
                        // The buffered stream is closed before the file position is read, so the
                        // reported offset is taken after the stream has been closed.
                        bos.close();
                    } catch (Exception ex1) {
                    }
                    try {
                        currentOffset = raf.getFilePointer();
                        raf.close();
                    } catch (Exception ex1) {
                    }
                    // This is the only end-of-transfer report, and ex is forwarded exactly as
                    // received.
                    notifyFailure(ex, response, currentOffset);
                }
            });
        }
    };

    public n0<x> start(com.koushikdutta.async.http.m0.b_2<Long> cb) {
        // Each instance starts at most once; a second call returns null.
        if (callback != null) {
            return null;
        }

        callback = cb;

        return p.x().m(request, fileListener);
    }
}
