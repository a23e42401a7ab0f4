/*
 * Shows a list of BannerItemModel images as an auto-cycling SliderLayout carousel whose height
 * follows the view's width. setImages turns each model into a slide and stores the model in that
 * slide's Bundle under bundleKey; when a slide is tapped, onSliderClick reads the model back and
 * passes it to the OnBannerItemClickListener if one is set.
 */
package com.britenia.zanplayer.business.column;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.britenia.zanplayer.api.model.BannerItemModel;
import com.zms.android.R;

import java.util.List;

public class BannerView extends FrameLayout implements BaseSliderView.OnSliderClickListener {
    
    private SliderLayout slider;
    private OnBannerItemClickListener itemClickListener;
    
    /**
     * Key shared by setImages, which writes each model into its slide's Bundle, and onSliderClick,
     * which reads it back.
     */
    private final String bundleKey = "bannerItem";
    
    /**
     * Only the SliderLayout found in the inflated layout is added to this frame, filling it;
     * slides change every 4000 ms with the indicator centered at the bottom.
     */
    private void initView(Context context) {
        View mainView = LayoutInflater.from(context).inflate(R.layout.view_module_banner, null);
        slider = (SliderLayout) mainView.findViewById(R.id.banner);
        slider.setPresetTransformer(SliderLayout.Transformer.Default);
        slider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        slider.setDuration(4000);
        LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(slider, containerParams);
    }
    
    public BannerView(@NonNull Context context) {
        this(context, null);
    }
    
    public BannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public BannerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }
    
    @Override
    public void onSliderClick(BaseSliderView slider) {
        // The parameter hides the slider field; it is the tapped slide, whose Bundle was filled in
        // setImages, and a slide without a model is ignored.
        Bundle bundle = slider.getBundle();
        BannerItemModel model = (BannerItemModel) bundle.getSerializable(bundleKey);
        if (model == null)
            return;
        if (null != itemClickListener) {
            itemClickListener.onBannerItemClick(model);
        }
    }
    
    public interface OnBannerItemClickListener {
        void onBannerItemClick(BannerItemModel model);
    }
    
    // Height is fixed to a 750:250 ratio of the width.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mWidthMeasureSpec = widthMeasureSpec;
        // The parent's height spec is ignored; e.g. a width of 1080 gives an exact height of 1080
        // * 250 / 750 = 360, and integer division truncates, so 1000 gives 333.
        int mHeightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) * 250 / 750,
                MeasureSpec.EXACTLY);
        super.onMeasure(mWidthMeasureSpec, mHeightMeasureSpec);
    }
    
    public void setImages(List<BannerItemModel> imageList) {
        // A null list leaves the current slides in place, while an empty list removes them all.
        if (imageList == null)
            return;
        slider.removeAllSliders();
        for (BannerItemModel model : imageList) {
            final BaseSliderView textSliderView = new com.daimajia.slider.library.SliderTypes.TextSliderView(getContext());
            textSliderView.image(model.getPicUrl());
            Bundle bundle = new Bundle();
            bundle.putSerializable(bundleKey, model);
            textSliderView.bundle(bundle);
            // Every slide reports taps to this one view, which is why onSliderClick must find the
            // model in the tapped slide's own Bundle.
            textSliderView.setOnSliderClickListener(this);
            slider.addSlider(textSliderView);
        }
    }
    
    public void setOnBannerItemClickListener(OnBannerItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
