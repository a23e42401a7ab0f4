/*
 * Static helpers decode images from files, resources, streams and byte arrays into bitmaps of
 * bounded memory, then crop, rescale, rotate or summarise them. Most decoders take two passes. A
 * bounds-only decode through createDecodeOptions fills outWidth and outHeight.
 * computeSampleOptions or computeSampleSizeInternal turns those into an inSampleSize, and a second
 * decode runs with that same Options object. On OutOfMemoryError they call MemoryCleaner's clean
 * and retry once with a sample size one larger. The scaled variants then hand the same Options to
 * scaleBitmapInternal, which reads the original bounds to keep the aspect ratio. Public methods
 * that return a new bitmap in place of an input or intermediate one recycle the replaced one, so
 * callers must keep only the returned reference.
 */
package app.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.britenia.zanplayer.base.ZanplayerApplication;

import app.system.memory.MemoryCleaner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 采用getWidth或getHeight时，bitmap是null, 会抛出异常NullPointException，请用注意<br>
 */
public class BitmapUtil {
    private static final String TAG = BitmapUtil.class.getSimpleName();

    /**
     * Compresses the bitmap as PNG into memory and returns the bytes. PNG is lossless, so the
     * quality argument of 100 has no effect. A null bitmap or an exception from compress is caught
     * inside the try, so the method returns null instead.
     */
    public static byte[] toPngBytes(Bitmap bm) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] bytes = null;
        try {
            bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
            bytes = baos.toByteArray();
            baos.flush();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so this second close after the
                // one in the try is harmless.
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }

    /**
     * Half of the longer screen side, read once when the class loads. For example, a 1080x1920
     * screen gives 960; if both sides are still 0 at that moment, the size is 640.
     */
    private static final int DEFAULT_SIZE = (Math.max(AppBootstrap.screenWidth,
            AppBootstrap.screenHeight) == 0 ? 640 : Math.max(AppBootstrap.screenWidth,
            AppBootstrap.screenHeight) / 2);


    /**
     * 给定一些参数，从定义的宽度和高度计算的采样率值
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Each ratio is rounded, and the smaller one is used so that sampling is milder. For
        // example, a 4000x3000 image requested at 640x640 gives round(4.69)=5 and round(6.25)=6,
        // so the result is 5. BitmapFactory then rounds a sample size that is not a power of two
        // down to one.
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // 使用最小的比率
            inSampleSize = Math.min(heightRatio, widthRatio);
        }
        // Stays 1 when the image already fits within both requested sides.
        return inSampleSize;
    }


    /**
     * Target longest side, in pixels, for decodeFileWithMaxSize. The caller's width and height
     * only decide whether sampling happens; this value decides how much.
     */
    private static final int MAX_DECODE_SIZE = 500;
    /**
     * 图片超出给定尺寸时按 2 的幂重新采样后解码.
     *
     * @param path  路径
     * @param width 宽度
     * @param height 高度
     */
    public static Bitmap decodeFileWithMaxSize(String path, int width, int height) {
        Bitmap bmp = null;

        try {
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the image size into outWidth/outHeight; no pixels are
            // allocated.
            opts.inJustDecodeBounds = true;

            File bmFile = new File(path);
            // A FileNotFoundException here or on the reopen below is caught at the end, and the
            // method then returns null.
            FileInputStream fis = new FileInputStream(bmFile);

            try {
                BitmapFactory.decodeStream(fis, null, opts);
            } finally {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            int calculateScale = 1;
            // The exponent is the log base 1/2 of 500 divided by the longest side, rounded. The
            // sample size is therefore the power of two that comes closest, in log terms, to
            // bringing the longest side to 500. For example, 2000x1500 gives 500/2000 = 0.25,
            // exponent 2 and sample size 4, which decodes at about 500x375.
            if (opts.outWidth > width || opts.outHeight > height) {
                int degree = Math.max(opts.outHeight, opts.outWidth);
                double itemScale = MAX_DECODE_SIZE / Double.valueOf(degree);
                double degreeScale = Math.log(itemScale) / Math.log(0.5d);

                int scale = (int) Math.round(degreeScale);
                // When the longest side is under 500, the exponent is negative. For example, a
                // longest side of 300 gives -0.74, rounded to -1; 2^-1 cast to int is 0, which
                // BitmapFactory treats like 1.
                calculateScale = (int) Math.pow(2, scale);
            }

            BitmapFactory.Options optionsNew = new BitmapFactory.Options();
            optionsNew.inSampleSize = calculateScale;

            // The stream is reopened because the bounds pass has already consumed the first one,
            // and the full decode must read from the start.
            fis = new FileInputStream(bmFile);
            try {
                bmp = BitmapFactory.decodeStream(fis, null, optionsNew);
            } finally {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Null when the file is missing or BitmapFactory cannot decode it.
        return bmp;


    }

    /**
     * 解码缩略图，得到一个合适的版本的图像
     */
    public static Bitmap decodeFile(String url) {
        // Uses DEFAULT_SIZE for both sides, so the image is sampled toward half the longer screen
        // side.
        return decodeFileRgb565(url, DEFAULT_SIZE, DEFAULT_SIZE);
    }

    /**
     * Two-pass decode of a file at the sample size from calculateInSampleSize, into RGB_565 (2
     * bytes per pixel, no alpha) without dithering. An OutOfMemoryError during the full decode is
     * logged and yields null, with no retry.
     */
    public static Bitmap decodeFileRgb565(String path, int width, int height) {
        final BitmapFactory.Options opts = new BitmapFactory.Options();

        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);


        opts.inSampleSize = calculateInSampleSize(opts, width, height);


        // The Options object from the bounds pass is reused, so inJustDecodeBounds must be
        // switched off, or the second call would again return only the bounds.
        opts.inJustDecodeBounds = false;
        opts.inDither = false;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;


        Bitmap src = null;
        try {
            src = BitmapFactory.decodeFile(path, opts);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, e.toString());
        }
        return src;
    }

    public static Bitmap decodeResource(int id) {

        // Negative ids return null without touching the resources.
        if (id < 0) {
            return null;
        }
        Options options = createDecodeOptions();
        try {
            // Bounds-only pass. An OutOfMemoryError here is swallowed, and outWidth/outHeight then
            // decide whether decoding continues.
            BitmapFactory.decodeResource(ZanplayerApplication.getInstance().getResources(), id, options);
        } catch (OutOfMemoryError e) {
        }
        int width = options.outWidth;
        int height = options.outHeight;

        Bitmap pram = null;

        if (height > 0 && width > 0) {
            // The image's own size is passed as the target, so the sample size always ends at 1.
            // At sample 2 each side is already below its full size, so the loop stops, and the
            // decrement gives 1. The first decode is therefore full size; only the
            // OutOfMemoryError retry samples at 2, and a second OutOfMemoryError propagates to the
            // caller.
            options = computeSampleOptions(options, width, height);
            try {
                pram = BitmapFactory.decodeResource(ZanplayerApplication.getInstance().getResources(),
                        id, options);
            } catch (OutOfMemoryError e) {
                MemoryCleaner.getInstance().clean();
                options.inSampleSize++;
                pram = BitmapFactory.decodeResource(ZanplayerApplication.getInstance().getResources(),
                        id, options);
            }

            if (pram == null) {
                return null;
            }

            // For densities strictly between 0 and 2, the result is scaled to the original bounds
            // times density / 2; the bounds are used, not the decoded size. For example, 400x300
            // at density 1.5 becomes 300x225. At other densities the decoded bitmap is returned as
            // it is.
            float density = AppBootstrap.density;
            if (density > 0.0f && density < 2.0f) {
                int nh = (int) (height * density / 2);
                int nw = (int) (width * density / 2);
                Bitmap b1 = pram;
                try {
                    pram = Bitmap.createScaledBitmap(pram, nw, nh, true);
                } catch (Throwable t) {
                    MemoryCleaner.getInstance().clean();
                    pram = Bitmap.createScaledBitmap(pram, nw, nh, true);
                }
                // The unscaled bitmap is recycled only when scaling produced a new object.
                if (pram != b1) {
                    b1.recycle();
                }

            }
        }
        return pram;
    }

    public static Bitmap decodeScaledFile(String pathName, int width, int height) {
        // Delegates to decodeFileScaled, which uses the inside mode of decodeFileInternal and
        // applies the EXIF rotation.
        return BitmapUtil.decodeFileScaled(pathName, width, height);
    }

    /**
     * Same flow as decodeResource, reading the whole array instead of a resource. Null data
     * returns null, and so does data whose bounds pass yields no positive size.
     */
    public static Bitmap decodeBytes(byte[] data) {


        // get image size
        Bitmap pram = null;

        if (data == null) {
            return null;
        }

        Options options = createDecodeOptions();
        try {
            BitmapFactory.decodeByteArray(data, 0, data.length - 0, options);
        } catch (OutOfMemoryError e) {

        }
        int width = options.outWidth;
        int height = options.outHeight;
        if (height > 0 && width > 0) {
            // to save memory
            options = computeSampleOptions(options, width, height);
            try {
                pram = BitmapFactory.decodeByteArray(data, 0, data.length - 0, options);
            } catch (OutOfMemoryError e) {
                MemoryCleaner.getInstance().clean();
                options.inSampleSize++;
                pram = BitmapFactory.decodeByteArray(data, 0, data.length - 0, options);
            }

            if (pram == null) {
                return null;
            }

            float density = AppBootstrap.density;
            if (density > 0.0f && density < 2.0f) {
                int nh = (int) (height * density / 2);
                int nw = (int) (width * density / 2);
                Bitmap b1 = pram;
                try {
                    pram = Bitmap.createScaledBitmap(pram, nw, nh, true);
                } catch (Throwable t) {
                    MemoryCleaner.getInstance().clean();
                    pram = Bitmap.createScaledBitmap(pram, nw, nh, true);
                }
                if (pram != b1) {
                    b1.recycle();
                }

            }
        }

        return pram;
    }


    public static Bitmap centerCropSquare(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // A square input is returned as it is. Any other input is recycled once it is cropped, so
        // callers must use only the return value.
        if (width == height) {
            return bitmap;
        }

        Bitmap newBitmap = bitmap;
        try {
            // The crop keeps the full shorter side, taken from the middle of the longer one. For
            // example, 400x300 starts at x = (400-300)/2 = 50 and keeps a 300x300 square.
            if (width > height) {
                int x = (width - height) / 2;
                newBitmap = Bitmap.createBitmap(bitmap, x, 0, height, height);
            } else if (width < height) {
                int y = (height - width) / 2;
                newBitmap = Bitmap.createBitmap(bitmap, 0, y, width, width);
            }
        } catch (Throwable t) {
            // If cropping throws, newBitmap is still the input, so the non-square input is
            // returned without being recycled.
            MemoryCleaner.getInstance().clean();
        }

        if (newBitmap != bitmap) {
            bitmap.recycle();
        }

        return newBitmap;
    }

    /**
     * @param bitmap The image
     * @return Returns average color of the bitmap, trying to adjust it to
     * ensure adequate contrast with white text
     */
    public static int getAdjustedAverageColor(Bitmap bitmap) {
        //default color
        if (bitmap == null) {
            return 0xFF675228;
        }

        // Filtered scaling down to one pixel blends the whole image into a single average-like
        // colour.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, 1, 1, true);

        int color = small.getPixel(0, 0);

        //get each pixel component
        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);

        //get average intensity
        int average = (red + blue + green) / 3;
        int threshold = 190;
        //make color darker if not adequate contrast with white
        if (average > threshold) {
            // If the mean channel exceeds 190, every channel is lowered by the largest channel's
            // excess over 190. The brightest channel then lands on exactly 190, and the
            // differences between channels are kept. For example, (230, 210, 200) has mean 213 and
            // excess 40, giving (190, 170, 160). Color.rgb makes the result fully opaque.
            int maxDiff = red - threshold;
            if (blue - threshold > maxDiff) {
                maxDiff = blue - threshold;
            }
            if (green - threshold > maxDiff) {
                maxDiff = green - threshold;
            }

            color = Color.rgb(red - maxDiff, green - maxDiff, blue - maxDiff);
        }

        return color;
    }

    /**
     * Reads the EXIF orientation tag, using 1 when the tag is absent. Values 3, 6 and 8 map to
     * rotations of 180, 90 and 270 degrees. Any other value, including the mirrored orientations,
     * or an IOException while reading, leaves the identity matrix.
     */
    public static Matrix getExifRotationMatrix(String filePath) {
        Matrix m = new Matrix();
        try {
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            if (orientation == 6) {
                // PORTRAIT
                m.setRotate(90f);
            }
            if (orientation == 3) {
                m.setRotate(180f);
            }
            if (orientation == 8) {
                // PORTRAIT
                m.setRotate(270f);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return m;
    }

    public static Options computeSampleOptions(Options options, int width, int height) {
        return computeSampleSizeInternal(options, width, height, false);
    }

    /**
     * Mutates and returns the same Options. It turns off bounds-only mode and forces RGB_565. It
     * then counts up from 2 to the first sample size at which the sampled image stops covering the
     * target, and uses one less than that, with 1 as the floor. In inside mode both sides must
     * cover the target; in outside mode either side is enough. For example, 2000x1500 to 400x300
     * in inside mode: sample 5 still gives 400x300, while 6 gives 333x250, so the result is 5.
     */
    private static Options computeSampleSizeInternal(Options options, int width,
                                                     int height, boolean isOutSide) {
        options.inJustDecodeBounds = false;
        options.inSampleSize = 2;

        if (isOutSide) {
            while (true) {
                if ((options.outWidth / options.inSampleSize) >= width
                        || (options.outHeight / options.inSampleSize) >= height) {
                    options.inSampleSize++;
                } else {
                    break;
                }
            }
        } else {
            while (true) {
                if ((options.outWidth / options.inSampleSize) >= width
                        && (options.outHeight / options.inSampleSize) >= height) {
                    options.inSampleSize++;
                } else {
                    break;
                }
            }
        }
        // Undoes the last increment, which was the first value that failed; when 2 already fails,
        // this leaves 1.
        options.inSampleSize--;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return options;
    }

    private static Bitmap scaleBitmap(Bitmap bitmap, int width, int height,
                                      Options options) {
        return scaleBitmapInternal(bitmap, width, height, options, false);
    }

    /**
     * Scales to the requested box while keeping the aspect ratio of options.outWidth/outHeight,
     * the bounds from before sampling. A side given as -1 is first derived from the other. Then,
     * when neither side is -1, one side is recomputed from the other. For portrait sources, inside
     * mode keeps the width and outside mode keeps the height; for landscape or square sources it
     * is the reverse. For example, a 2000x1500 source to 400x400 in inside mode keeps height 400
     * and gets width 400*2000/1500 = 533.
     */
    private static Bitmap scaleBitmapInternal(Bitmap bitmap, int width,
                                              int height, Options options, boolean isOutSide) {
        if (bitmap == null) {
            return null;
        }
        if (width == -1) {
            width = height * options.outWidth / options.outHeight;
        }
        if (height == -1) {
            height = width * options.outHeight / options.outWidth;
        }
        if (width != -1 && height != -1) {
            if (options.outHeight > options.outWidth) {
                if (isOutSide) {
                    width = height * options.outWidth / options.outHeight;
                } else {
                    height = width * options.outHeight / options.outWidth;
                }
            } else {
                if (isOutSide) {
                    height = width * options.outHeight / options.outWidth;
                } else {
                    width = height * options.outWidth / options.outHeight;
                }

            }
        }

        try {
            return Bitmap
                    .createScaledBitmap(bitmap, width, height, true);
        } catch (Throwable t) {
            // After a failure, MemoryCleaner's clean runs and scaling is tried once more; a second
            // failure propagates.
            MemoryCleaner.getInstance().clean();
            return Bitmap
                    .createScaledBitmap(bitmap, width, height, true);
        }
    }

    /**
     * Options for the bounds-only first pass. The same object is later handed to
     * computeSampleOptions, which turns off inJustDecodeBounds, so the purgeable and shareable
     * settings carry over into the full decode.
     */
    public static Options createDecodeOptions() {
        Options options = new Options();
        options.inJustDecodeBounds = true;
        // this option will decrease the memory useage
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inSampleSize = 1;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return options;
    }

    /**
     * Two-pass decode sized for width x height, followed by aspect-preserving scaling through
     * scaleBitmap. Returns null when the resource's bounds cannot be read or when decoding yields
     * null.
     */
    public static Bitmap decodeResourceScaled(Context context, int id, int width,
                                              int height) {
        Bitmap result = null;
        // get image size
        Options options = createDecodeOptions();
        try {
            BitmapFactory.decodeResource(context.getResources(), id, options);
        } catch (OutOfMemoryError e) {
            // do nothing
        }
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        if (outHeight > 0 && outWidth > 0) {
            // to save memory
            options = computeSampleOptions(options, width, height);
            Bitmap temp = null;
            try {
                temp = BitmapFactory.decodeResource(context.getResources(), id, options);
            } catch (OutOfMemoryError e) {
                MemoryCleaner.getInstance().clean();
                // to retry decode again directly
                options.inSampleSize++;
                temp = BitmapFactory.decodeResource(context.getResources(), id, options);
            }

            if (temp == null) {
                return null;
            }
            // to scaled to specified exact width and height
            result = scaleBitmap(temp, width, height, options);
            // because this temp bitmap dont need anymore, just recycle here
            if (result != temp) {
                temp.recycle();
            }
        }
        return result;
    }

    /**
     * Copies the bitmap's own size into outWidth/outHeight so that scaleBitmap can read the aspect
     * ratio as if the bitmap had just been decoded. The input is recycled when a different bitmap
     * comes back.
     */
    public static Bitmap rescaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }

        Options options = createDecodeOptions();

        options.outHeight = bitmap.getHeight();
        options.outWidth = bitmap.getWidth();

        options = computeSampleOptions(options, width, height);

        Bitmap result = scaleBitmap(bitmap, width, height, options);
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * Buffers the whole stream into memory in reads of 4 KB until the end of the stream; a null
     * stream gives an empty array. The stream is read to its end but not closed here, so closing
     * stays with the caller.
     */
    private static byte[] readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (stream == null) {
            return out.toByteArray();
        }
        byte[] buffer = new byte[4096];
        int n;
        while ((n = stream.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The stream is copied to a byte array first because both decode passes must read the data
     * from its start. An IOException while reading returns null. Empty or undecodable data leaves
     * no positive bounds, so null is returned.
     */
    public static Bitmap decodeStreamScaled(InputStream stream, int width,
                                            int height) {
        Bitmap result = null;
        byte[] data;
        try {
            data = readStream(stream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // get image size
        Options options = createDecodeOptions();
        try {
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (OutOfMemoryError e) {
            // do nothing
        }
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        if (outHeight > 0 && outWidth > 0) {
            // to save memory
            options = computeSampleOptions(options, width, height);
            Bitmap temp = null;
            try {
                temp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } catch (OutOfMemoryError e) {
                MemoryCleaner.getInstance().clean();
                // to retry decode again directly
                options.inSampleSize++;
                temp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }
            if (temp == null) {
                return null;
            }
            // to scaled to specified exact width and height
            result = scaleBitmap(temp, width, height, options);
            // because this temp bitmap dont need anymore, just recycle here
            if (result != temp) {
                temp.recycle();
            }
        }
        return result;
    }


    public static Bitmap decodeFileScaled(String pathName, int width, int height) {
        return decodeFileInternal(pathName, width, height, false);
    }

    /**
     * isOutSide selects how computeSampleSizeInternal and scaleBitmapInternal fit the image to
     * width x height. After scaling, the result is rotated by the file's EXIF orientation.
     */
    private static Bitmap decodeFileInternal(String pathName, int width,
                                             int height, boolean isOutSide) {
        Bitmap result = null;
        // A null or missing path yields a blank ARGB_8888 square instead of null, with the larger
        // requested side as its size. For example, 200x300 gives 300x300.
        if (pathName == null || !new File(pathName).exists()) {
            int temp = (width > height) ? width : height;
            return Bitmap.createBitmap(temp, temp, Bitmap.Config.ARGB_8888);
        }

        // get image size
        Options options = createDecodeOptions();
        BitmapFactory.decodeFile(pathName, options);
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        if (outHeight > 0 && outWidth > 0) {
            // to save memory
            options = computeSampleSizeInternal(options, width, height,
                    isOutSide);
            Bitmap temp = null;
            try {
                temp = BitmapFactory.decodeFile(pathName, options);
            } catch (OutOfMemoryError e) {
                MemoryCleaner.getInstance().clean();
                // to retry decode again directly
                options.inSampleSize++;
                temp = BitmapFactory.decodeFile(pathName, options);
            }
            if (temp == null) {
                return null;
            }
            // to scaled to specified exact width and height
            Bitmap scaled = scaleBitmapInternal(temp, width, height, options, isOutSide);
            // rotate according to the EXIF orientation
            Matrix matrix = getExifRotationMatrix(pathName);
            // Rotates the scaled bitmap with the EXIF matrix and filtering. With an identity
            // matrix this is a full-size copy of the scaled bitmap.
            result = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(),
                    scaled.getHeight(), matrix, true);
            // scaled is an intermediate. It is recycled only if it is neither the decoded temp,
            // which is handled next, nor the returned result.
            if (scaled != temp && scaled != result) {
                scaled.recycle();
            }

            // because this temp bitmap dont need anymore, just recycle here
            if (result != temp) {
                temp.recycle();
            }
        }
        return result;
    }

    /**
     * Same two-pass flow as decodeResourceScaled, over the bytes from offset to the end of the
     * array; null data returns null.
     */
    public static Bitmap decodeByteArrayScaled(byte[] data, int offset,
                                               int width, int height) {
        Bitmap result = null;

        // get image size
        if (data == null) {
            return null;
        }

        Options options = createDecodeOptions();
        try {
            BitmapFactory.decodeByteArray(data, offset, data.length - offset,
                    options);
        } catch (OutOfMemoryError e) {
            // do nothing
        }
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        if (outHeight > 0 && outWidth > 0) {
            // to save memory
            options = computeSampleOptions(options, width, height);
            Bitmap temp = null;
            try {
                temp = BitmapFactory.decodeByteArray(data, offset, data.length
                        - offset, options);
            } catch (OutOfMemoryError e) {
                MemoryCleaner.getInstance().clean();
                // to retry decode again directly
                options.inSampleSize++;
                temp = BitmapFactory.decodeByteArray(data, offset, data.length
                        - offset, options);
            }

            if (temp == null) {
                return null;
            }
            // to scaled to specified exact width and height
            result = scaleBitmap(temp, width, height, options);
            // because this temp bitmap dont need anymore, just recycle here
            if (result != temp) {
                temp.recycle();
            }
        }

        return result;


    }
}
