/*
 * Removes and measures the app's cache directories: the internal cache always, and the external
 * cache only while external storage reports MEDIA_MOUNTED. getCacheSize sums file lengths
 * recursively through getFileSize and turns the byte count into a short string with
 * formatFileSize. clearCache deletes both trees depth-first through deleteRecursive.
 */
package app.display;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

/**
 * 清空缓存
 */
public class CacheUtil {

    /**
     * 清除缓存
     */
    public static void clearCache(Context context){
        // 清除data/data下的缓存
        deleteRecursive(context.getCacheDir());
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            //清除sdcard下面的缓存
            deleteRecursive(context.getExternalCacheDir());
        }
    }
    /**
     * 递归清除文件夹以及文件
     */
    private static boolean deleteRecursive(File dir){
        // Children are deleted first because File.delete removes only empty directories. The first
        // failure stops the walk and returns false, leaving the remaining entries in place. The
        // directory itself is then deleted too, and a null dir returns false.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir != null && dir.delete();
    }

    /**
     * 获取文件夹的大小
     */
    public static long getFileSize(File f) throws Exception
    {
        long size = 0;
        try{
            // Subdirectories are summed recursively. listFiles returns null for a plain file, and
            // f may itself be null; either way the NullPointerException lands in the catch, which
            // prints it and returns the total summed so far. A plain file passed as f therefore
            // counts as 0.
            File[] files = f.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isDirectory())
                {
                    size = size + getFileSize(files[i]);
                }
                else
                {
                    size = size + files[i].length();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 保留两个小数点
     */
    public static String formatFileSize(double fileS)
    {
        String fileSizeString = "";
        // Divides by 1024 for each unit step and rounds half up to two decimals. Fewer than 1024
        // bytes give "0K". For example, 1536 bytes give 1.50K and 5242880 bytes give 5.00M.
        double s1 = fileS/(double)1024;
        if(s1<1)
            return "0K";
        double s2 = s1/(double)1024;
        if(s2<1){
            BigDecimal bd1 = new BigDecimal (Double.toString(s1));
            fileSizeString = bd1.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()+ "K";
        }else{
            double s3 = s2/(double)1024;
            if(s3<1){
                BigDecimal bd2 = new BigDecimal (Double.toString(s2));
                fileSizeString = bd2.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()+ "M";
            }else{
                double s4 = s3/(double)1024;
                if(s4<1){
                    BigDecimal bd3 = new BigDecimal (Double.toString(s3));
                    fileSizeString = bd3.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()+ "G";
                }else{
                    BigDecimal bd4 = new BigDecimal (s4).setScale(2, BigDecimal.ROUND_HALF_UP);
                    fileSizeString = bd4.toPlainString()+ "T";
                }
            }
        }
        return fileSizeString;
    }
    /**
     * 获取缓存大小
     */
    public static String getCacheSize(Context context)throws Exception{
        long cacheSize = getFileSize(context.getCacheDir());
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            //SD卡可用，加上SDCard缓存的大小
            cacheSize += getFileSize(context.getExternalCacheDir());
        }
        return formatFileSize(cacheSize);
    }

}
