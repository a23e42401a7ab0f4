package app.display;

import com.britenia.zanplayer.base.ZanplayerApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 缓存文件的删除与读写
 */
public class FileDeleter {

    /**
     * Deletes one file. Returns false for a null path or a file that could not be deleted.
     */
    public static boolean delete(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.delete();
    }

    /**
     * The app's internal cache directory, ending with a separator.
     */
    public static String getInternalCachePath() {
        return ZanplayerApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
    }

    /**
     * With create set, the directory and its parents are made when missing. The path is returned
     * either way.
     */
    public static String makeDirs(String path, boolean create) {
        if (create) {
            File dir = new File(path);
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
        }
        return path;
    }

    /**
     * The file's length in bytes, or 0 when it does not exist.
     */
    public static long getFileLength(String path) {
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        return file.isFile() ? file.length() : 0;
    }

    /**
     * Copies the whole file into out. Returns false when it cannot be read.
     */
    public static boolean readToStream(String path, OutputStream out) {
        if (path == null || out == null) {
            return false;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            byte[] buffer = new byte[8 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Writes the bytes as the whole file, making its directory when missing.
     */
    public static boolean writeBytes(byte[] data, String path) {
        if (data == null || path == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
