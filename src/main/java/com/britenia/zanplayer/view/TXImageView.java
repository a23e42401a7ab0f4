/*
 * Image view that loads URLs through Picasso, optionally cropped to a circle or rounded corners,
 * and that can force a 1:1 or 16:9 height from its width. Shape, ratio, corner radius and an
 * initial URL come from XML attributes in the two-argument constructor. loadImageWithOptions picks
 * the Picasso transformation from imageShape and cornerRadius. When a listener is registered, the
 * same URL is also fetched on its own thread over HttpURLConnection, and the decoded bitmap is
 * posted through handler to that listener, apart from what Picasso displays.
 */
package com.britenia.zanplayer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import app.display.AppBootstrap;
import com.zms.android.R;

public class TXImageView extends androidx.appcompat.widget.AppCompatImageView {
    protected static final String TAG = "TXImageView";
    protected String imageUrl = null;
    protected TXImageViewType imageType = TXImageViewType.NETWORK_IMAGE_MIDDLE;
    protected TXImageShape imageShape = null;

    public enum TXImageViewType {
        NETWORK_IMAGE_MIDDLE,
        UNKNOWN_IMAGE_TYPE;

        /**
         * Only 0 maps to NETWORK_IMAGE_MIDDLE; any other attribute value becomes
         * UNKNOWN_IMAGE_TYPE.
         */
        static TXImageViewType mapIntToValue(final int modeIntValue) {
            switch (modeIntValue) {
                case 0:
                    return NETWORK_IMAGE_MIDDLE;
                default:
                    return UNKNOWN_IMAGE_TYPE;
            }
        }
        public int getThumbnailRequestType() {
            return 0;
        }
    }

    public enum TXImageShape
    {
        Default(0),
        Circle(1),
        Ellipse(2)
        ;
        private final int value;
        private TXImageShape(int value) { this.value = value; }
        public int getValue() { return this.value; }
        /**
         * This is a private int overload beside the built-in name lookup; an unmatched value falls
         * back to Default instead of failing.
         */
        private static TXImageShape valueOf(final int value) {
            for (TXImageShape shape : values()) {
                if (shape.getValue() == value) {
                    return shape;
                }
            }
            return Default;
        }
    }

    public enum TxImageRadio {
        Default(0),
        Radio_1_1(1),
        Radio_16_9(2)
        ;
        private final int value;
        private TxImageRadio(int value) { this.value = value; }
        public int getValue() { return this.value; }
        /**
         * Same lookup as in TXImageShape: unknown values become Default.
         */
        private static TxImageRadio valueOf(final int value) {
            for (TxImageRadio radio : values()) {
                if (radio.getValue() == value) {
                    return radio;
                }
            }
            return Default;
        }
    }

    /**
     * cutBitmap acts only on MODE_CUT_HEIGHT; ratioWidth:ratioHeight is the target width-to-height
     * ratio.
     */
    public static class CutParams {
        public static int MODE_NONE = 1;
        public static int MODE_CUT_HEIGHT = 2;
        public int mode = 0;
        public int ratioWidth = 0;
        public int ratioHeight = 0;
    }

    /**
     * Defaults are CENTER_CROP for both image and placeholder, no border, no nine-patch and no
     * cut.
     */
    public static class ImageOptions {
        public ImageView.ScaleType scaleType;
        public ImageView.ScaleType placeholderScaleType;

        public int borderWidth;
        public boolean useNinePatch;
        public CutParams cutParams;

        public ImageOptions() {
            scaleType = ImageView.ScaleType.CENTER_CROP;
            borderWidth = 0;
            useNinePatch = false;
            placeholderScaleType = scaleType;
            cutParams = null;
        }
    }

    /**
     * Draws a bitmap stretched to the drawable's bounds through a clamped shader, clipped to a
     * rounded rectangle that onBoundsChange recomputes whenever the bounds change.
     */
    private static class ShapedBitmapDrawable extends Drawable {
        private final BitmapShader shader;
        private final TXImageShape shape;
        private int width;
        private int height;
        private int radius;
        private final int bitmapWidth;
        private final int bitmapHeight;
        private final Paint paint;
        private final Matrix matrix;
        private final RectF rect;

        public ShapedBitmapDrawable(Bitmap bitmap, TXImageShape shape) {
            this.shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            this.shape = shape;
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(shader);
            matrix = new Matrix();
            rect = new RectF();
        }

        @Override
        public void draw(Canvas canvas) {
            switch (this.shape)
            {
                default:
                {
                    // rect is the centered square whose side is radius, and both corner radii
                    // equal that side.
                    canvas.drawRoundRect(rect, radius, radius, paint);
                }
                break;
                case Ellipse:
                    canvas.drawRoundRect(rect, width, height, paint);
                    break;
            }
        }

        @Override
        public int getIntrinsicHeight() {
            return bitmapHeight;
        }

        @Override
        public int getIntrinsicWidth() {
            return bitmapWidth;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            width = bounds.width();
            height = bounds.height();
            matrix.reset();
            // Each axis is scaled on its own, so the aspect ratio is not kept: a 200x100 bitmap in
            // 100x100 bounds scales by 0.5 and 1.
            matrix.postScale(width / (float)bitmapWidth, height / (float)bitmapHeight);
            paint.getShader().setLocalMatrix(matrix);

            switch (this.shape)
            {
                default:
                {
                    // Every shape except Ellipse gets a centered square of side min(width,
                    // height): bounds 300x200 give radius 200 and rect (50, 0, 250, 200).
                    radius = Math.min(width, height);
                    rect.set((width - radius) / 2, (height - radius) / 2, (width + radius) / 2, (height + radius) / 2);
                }
                break;
                case Ellipse:
                    rect.set(0, 0, width, height);
                    break;
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorfilter) {
            paint.setColorFilter(colorfilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * This constructor sets shape to Default and leaves type, url, ratio and corner radius at
     * their field defaults.
     */
    public TXImageView(Context context) {
        super(context);
        this.context = context;
        this.imageShape = TXImageShape.Default;
    }

    public TXImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TXImageView);
        if(typedArray != null) {
            imageType = TXImageViewType.mapIntToValue(typedArray.getInt(R.styleable.TXImageView_txit_image_type, 0));
            imageUrl = typedArray.getString(R.styleable.TXImageView_txit_image_url);
            imageShape = TXImageShape.valueOf(typedArray.getInt(R.styleable.TXImageView_imgShape, TXImageShape.Default.getValue()));
            // Field initializers such as radio = Default have already run here, so this.radio can
            // serve as the fallback value.
            this.radio = TxImageRadio.valueOf(typedArray.getInt(R.styleable.TXImageView_imgRadio, this.radio.getValue()));
            // Read as a plain int and multiplied by AppBootstrap.density when a load applies it.
            this.cornerRadius = typedArray.getInt(R.styleable.TXImageView_cornerRadius, 0);
            typedArray.recycle();
        }
        if (imageUrl != null) {
            Picasso.with(getContext()).load(imageUrl);
        }
    }

    public interface OnImageLoadListener {
        void onImageLoaded(TXImageView imageView, Bitmap bitmap);
    }

    private boolean isValidBitmap(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    private Context context;
    private final int loadWhat = 10000;
    /**
     * Handler() binds to the looper of the thread that constructs the view, so handleMessage, and
     * with it the listener, runs there instead of on the loader thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Only messages tagged loadWhat that carry a bitmap are delivered; a failed decode
            // posts a null obj, which is dropped here.
            if (msg.what == loadWhat) {
                if (msg.obj != null) {
                    notifyListener((Bitmap) msg.obj);
                }
            }
        }
    };

    private void notifyListener(Bitmap bitmap){
        // 通知图片加载完成事件给使用的地方
        if (bitmap != null && listenerRef != null) {
            // The listener is held weakly, so it is skipped once it has been collected.
            OnImageLoadListener listener = listenerRef.get();
            if (listener != null) {
                listener.onImageLoaded(this, bitmap);
            }
        }
    }

    /**
     * Uses a 10 second connect timeout and returns the body only for HTTP 200. Any other status
     * disconnects and returns null, which BitmapFactory.decodeStream turns into a null bitmap.
     */
    protected InputStream openStream(String imgUrl) throws Exception{
        URL url = new URL(imgUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10 * 1000);
        conn.setRequestMethod("GET");
        if(conn.getResponseCode() == 200){
            return conn.getInputStream();
        }
        conn.disconnect();
        return null;
    }

    /**
     * Fetches imgUrl a second time, separately from Picasso, on a new thread for each call. The
     * result reaches the listener only through handler, and any exception is printed and swallowed
     * with no callback.
     */
    private void loadBitmapAsync(final String imgUrl) {
        final String url = imgUrl;
        Runnable loadRun = new Runnable() {
            @Override
            public void run() {
                try {
                    // Decodes into a local so each load reports its own bitmap.
                    Bitmap decoded;
                    InputStream in = openStream(url);
                    try {
                        decoded = BitmapFactory.decodeStream(in);
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                    // 通知图片加载完成事件给使用的地方
                    if (listenerRef != null && handler != null) {
                        Message msg = new Message();
                        msg.what = loadWhat;
                        msg.obj = decoded;
                        handler.sendMessage(msg);
                    }
                }
                catch (Exception exp) {
                    exp.printStackTrace();
                    return;
                }
            }
        };
        Thread thread = new Thread(loadRun);
        thread.start();
    }

    /**
     * An invalid or recycled bitmap clears the image. Shapes other than Default wrap the bitmap in
     * ShapedBitmapDrawable, and only the Default path applies options.scaleType.
     */
    private void setImageWithBitmap(Bitmap bitmap) {
        if (!isValidBitmap(bitmap)) {
            setImageBitmap(null);
            return;
        }
        else if (imageShape != TXImageShape.Default) {
            // 设置对应的图片
            ShapedBitmapDrawable drawable = new ShapedBitmapDrawable(bitmap, imageShape);
            setImageDrawable(drawable);
        }
        else {
            if (options != null) {
                setScaleType(options.scaleType);
            }
            setImageBitmap(bitmap);
        }
    }
    /**
     * Keeps the full width and the top of a portrait bitmap, cut to ratioWidth:ratioHeight:
     * 600x1200 with 16:9 keeps 9*600/16 = 337 rows from y = 0. Landscape or square input, a
     * non-positive ratio, or a cut that would not shrink the height returns oldbitmap unchanged.
     */
    protected Bitmap cutBitmap(Bitmap oldbitmap, CutParams cutParams) throws Exception {
        // 只有当图片实际高度大于宽度的时候，系统自动进行截取图片操作
        Bitmap resizedBitmap = null;
        if (cutParams.mode == CutParams.MODE_CUT_HEIGHT) {
            int newHeight = 0;
            int newWidth = 0;
            int width = oldbitmap.getWidth();
            int height = oldbitmap.getHeight();
            newWidth = cutParams.ratioWidth;
            newHeight = cutParams.ratioHeight;

            if (height <= width) {
                return oldbitmap;
            }

            if (newWidth > 0 && newHeight > 0) {
                // keep the full width, cut the height down to the requested ratio
                int cutHeight = newHeight * width / newWidth;
                if (cutHeight < height) {
                    resizedBitmap = Bitmap.createBitmap(oldbitmap, 0, 0, width, cutHeight, new Matrix(), false);
                }
            }
        }
        return (resizedBitmap!=null) ? resizedBitmap : oldbitmap;
    }

    /**
     * Every loadImage overload goes to loadImageWithOptions, using CENTER_CROP unless a scale type
     * is given and -1 for no placeholder.
     */
    public void loadImage(String imgUrl)
    {
        loadImageWithOptions(imgUrl, ImageView.ScaleType.CENTER_CROP, -1, false);
    }

    public void loadImage(String imgUrl, int defaultImageId) {
        loadImageWithOptions(imgUrl, ImageView.ScaleType.CENTER_CROP, defaultImageId, false);
    }

    public void loadImage(String imgUrl, int defaultImageId, boolean defaultImageIsNinePatch){
        loadImageWithOptions(imgUrl, ImageView.ScaleType.CENTER_CROP, defaultImageId, defaultImageIsNinePatch);
    }

    public void loadImage(String imgUrl, ImageView.ScaleType cropType, int defaultImageId){
        loadImageWithOptions(imgUrl, cropType, defaultImageId, false);
    }

    public void loadImageOrDefault(String imgUrl, int defaultImageId) {
        loadImage(imgUrl, defaultImageId);
    }



    public void loadImageWithOptions(String imgUrl, ImageView.ScaleType cropType, int defaultImageId, boolean defaultImageIsNinePatch){
        // An empty or null URL loads defaultImageId as a resource instead of a network image.
        if (TextUtils.isEmpty(imgUrl)){
            Picasso.with(getContext()).load(defaultImageId).into(this);

        } else {
            // Circle takes precedence over cornerRadius; in every branch, a defaultImageId of -1
            // means no placeholder.
            if (imageShape == TXImageShape.Circle) {
                if (defaultImageId == -1)
                    Picasso.with(getContext()).load(imgUrl).transform(new CircleTransformation()).into(this);
                else
                    Picasso.with(getContext()).load(imgUrl).transform(new CircleTransformation()).placeholder(defaultImageId).into(this);
            } else if (cornerRadius > 0) {
                if (defaultImageId == -1)
                    Picasso.with(getContext()).load(imgUrl).transform(new RoundTransformation(cornerRadius * AppBootstrap.density)).into(this);
                else
                    Picasso.with(getContext()).load(imgUrl).transform(new RoundTransformation(cornerRadius * AppBootstrap.density)).placeholder(defaultImageId).into(this);
            } else {
                if (defaultImageId == -1)
                    Picasso.with(getContext()).load(imgUrl).into(this);
                else
                    Picasso.with(getContext()).load(imgUrl).placeholder(defaultImageId).into(this);
            }

            // The extra download for the listener runs only if setListener was called before this
            // load.
            if (listenerRef != null) {
                loadBitmapAsync(imgUrl);
            }
        }
    }

    public void setImageShape(TXImageShape shape) {
        if (shape != null) {
            imageShape = shape;
        }
    }

    private ImageOptions options;
    private boolean pending = false;
    private TxImageRadio radio = TxImageRadio.Default;
    private int cornerRadius = 0;
    private WeakReference<OnImageLoadListener> listenerRef = null;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is derived from the width spec alone: width 1080 gives 1080 for Radio_1_1 and
        // 1080*9/16 = 607 for Radio_16_9.
        int size = View.MeasureSpec.getSize(widthMeasureSpec);

        if (radio == TxImageRadio.Radio_1_1) {
            setMeasuredDimension(size, size);
        }
        else if (radio == TxImageRadio.Radio_16_9) {
            setMeasuredDimension(size, size * 9 / 16);
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Inner rather than static because it reads this view's layout params, both to scale the
     * radius and to build the cache key.
     */
    class RoundTransformation implements Transformation {

        private float radius;

        public RoundTransformation(float radius) {
            this.radius = radius;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            if (source == null && source.getConfig() == null) {
                return null;
            }

            int width = source.getWidth();
            int height = source.getHeight();

            Bitmap bitmap = Bitmap.createBitmap(width,
                    height, Bitmap.Config.ARGB_8888);

            Paint paint = new Paint();
            Canvas localCanvas = new Canvas(bitmap);
            paint.setAntiAlias(true);
            // First fills a rounded rectangle with the source, then draws the source again with
            // SRC_IN so it lands only where the rounded shape has alpha.
            paint.setShader(new BitmapShader(source,
                    Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP));
            RectF locRect = new RectF(new Rect(0, 0, width, height));
            float layoutWidth = getLayoutParams().width * AppBootstrap.density;
            // Scales the radius from view pixels to bitmap pixels: radius 24, layout width 100 at
            // density 3 (300) and a 600 px bitmap give 48. A MATCH_PARENT or WRAP_CONTENT width is
            // negative, so the bitmap width is used and the radius stays 24.
            float maskedRadius = radius * width / (layoutWidth > 0 ? layoutWidth : width);
            localCanvas.drawRoundRect(locRect, maskedRadius, maskedRadius, paint);

            paint.setFilterBitmap(true);
            paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
            localCanvas.drawBitmap(source, 0, 0, paint);

            // Picasso expects the input to be recycled when a different bitmap is returned in its
            // place.
            source.recycle();

            return bitmap;
        }

        @Override
        public String key() {
            // Picasso caches by this key, so each radius and layout width gets its own entry.
            return "round : radius = " + radius + ", width = "
                    + (getLayoutParams() != null ? getLayoutParams().width : 0);
        }
    }

    /**
     * Crops the centered square of the source and paints it as a circle: 800x600 gives size 600
     * with x = 100 and y = 0, and the shader is shifted by (-100, 0) so that square lands at the
     * output origin.
     */
    private static class CircleTransformation implements Transformation {
        private static final String KEY = "circleImageTransformation";

        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Shader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            matrix.setTranslate(-x, -y);
            shader.setLocalMatrix(matrix);

            Paint radiusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            radiusPaint.setShader(shader);

            Bitmap output = null;
            // Keeps the source's pixel config and falls back to ARGB_8888 when it is unknown.
            if (source.getConfig() != null) {
                output = Bitmap.createBitmap(size, size, source.getConfig());
            } else {
                output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(output);
            canvas.drawOval(new RectF(0, 0, size, size), radiusPaint);

            source.recycle();

            return output;
        }

        @Override
        public String key() {
            // A constant key is enough because the output depends only on the source.
            return KEY;
        }
    }

    public void setListener(OnImageLoadListener mListener) {
        // Null is ignored, so this method can't clear a registered listener.
        if (mListener == null) {
            return;
        }
        OnImageLoadListener listener = mListener;
        // Only a weak reference is kept; the caller must hold the listener strongly, or callbacks
        // stop once it is collected.
        listenerRef = new WeakReference(listener);
    }
}
