package com.britenia.zanplayer.component.download;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * OutputStream that writes into a RandomAccessFile from a given offset on. Closing the stream
 * leaves the file open: its owner reads the file pointer and closes it.
 */
public class RandomAccessOutputStream extends OutputStream {
    private final RandomAccessFile file;

    public RandomAccessOutputStream(RandomAccessFile file, long offset) throws IOException {
        this.file = file;
        file.seek(offset);
    }

    @Override
    public void write(int b) throws IOException {
        file.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        file.write(b, off, len);
    }
}
