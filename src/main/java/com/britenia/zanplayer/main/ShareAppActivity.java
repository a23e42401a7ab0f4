/*
 * Screen that opens a share board recommending the app, offering six platforms through the Umeng
 * share library. The board is opened from onResume, shareListener reports each outcome of a share
 * as a toast naming the platform, and the back button in the title bar closes the screen.
 */
package com.britenia.zanplayer.main;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;
import com.zms.android.R;

import app.config.UrlConfig;
import com.britenia.zanplayer.utils.AppUtils;

public class ShareAppActivity extends BaseActivity  implements OnClickListener {
    /**
     * Receives the share result; onStart does nothing, and each other callback shows a short toast
     * that includes the platform value.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        /**
         * @descrption 分享成功的回调
         */
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat","platform"+platform);
            Toast.makeText(ShareAppActivity.this, platform + " 分享成功", Toast.LENGTH_SHORT).show();
        }

        /**
         * @descrption 分享失败的回调
         */
        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(ShareAppActivity.this, platform + " 分享失败", Toast.LENGTH_SHORT).show();
        }

        /**
         * @descrption 分享取消的回调
         */
        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(ShareAppActivity.this, platform + " 分享已取消", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shareapp);
        // Pads the root view by the status bar height, only when the layout has that view.
        if(findViewById(R.id.ll_base)!=null){
            findViewById(R.id.ll_base).setPadding(0,AppUtils.getStatusBarHeight(this),0,0);
        }
        initTitleBar();
    }

    /**
     * 添加 标题栏
     */
    private void initTitleBar() {
        ((TextView) findViewById(R.id.textview_title)).setText(R.string.share_app);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Posted with zero delay, so the board opens after onResume returns; being in onResume, it
        // opens again each time the screen resumes.
        new Handler().postDelayed(() -> {
            shareApp();
        }, 0L);
    }

    private void shareApp() {
        // The shared link points at the /client page on the configured host, with a title, a
        // thumbnail from the app's drawables and a description.
        UMWeb web = new UMWeb("https://" + UrlConfig.WWW_HOST + "/client");
        web.setTitle("推荐您安装颂歌乐园客户端 赞！");//标题
        web.setThumb(new UMImage(this, R.drawable.zan_logo_right_angel));  //缩略图
        web.setDescription("这是一款纯粹的听赞美诗歌、观看赞美诗视频以及学习敬拜赞美和司琴技巧的APP");//描述
        ShareBoardConfig config = new ShareBoardConfig();
        // Hides the cancel button and the page indicator, uses round item backgrounds and sets the
        // board's heading.
        config.setCancelButtonVisibility(false);
        config.setIndicatorVisibility(false);  //隐藏指示器
        config.setMenuItemBackgroundShape(ShareBoardConfig.BG_SHAPE_CIRCULAR);
        config.setTitleText("让赞美飞扬！分享赞！分享好消息！");
        new ShareAction(ShareAppActivity.this).setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA, SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN_FAVORITE)
                .withMedia(web).setCallback(shareListener).open(config);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            default:
                break;
        }
    }
}
