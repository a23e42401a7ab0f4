package com.britenia.zanplayer.business.about;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.config.UrlConfig;
import com.britenia.zanplayer.utils.app.AppUtils;

import com.britenia.zanplayer.business.search.H5WebActivity;
import com.britenia.zanplayer.business.update.UpdateChecker;
import com.britenia.zanplayer.main.BaseActivity;
import com.zms.android.R;

import java.util.Calendar;

/**
 * All clickable views share one listener, so each new button needs both a case in onClick and a
 * setOnClickListener call in onCreate.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvAppVersion, tvCopyright, tvService, tvPrivacy, tvCopyrightNotice;
    private Button btnAbout, btnPray, btnRelease ,btnUpdate,btnContactUs;

    @Override
    public void onClick(View v) {

        // Each case passes UrlConfig.SHARE_LOGO_URL as the fourth argument, the same slot where
        // JsBridgeActivity.start takes a share image URL.
        switch (v.getId()) {

            case R.id.btn_about:
                H5WebActivity.start(this.context, UrlConfig.ABOUT_URL, "关于我们",UrlConfig.SHARE_LOGO_URL );
                break;
            case R.id.btn_pray:
                H5WebActivity.start(this.context, UrlConfig.PRAY_URL, "代祷支持",UrlConfig.SHARE_LOGO_URL );
                break;
            case R.id.btn_release:
                H5WebActivity.start(this.context, UrlConfig.RELEASE_URL, "发布歌曲",UrlConfig.SHARE_LOGO_URL );
                break;
            case R.id.btn_update:
                    // The false argument is the only setting passed to check; how UpdateChecker
                    // uses it is decided inside that class.
                    new UpdateChecker(this).check(false);
                break;
            case R.id.tv_service:
                H5WebActivity.start(this.context, UrlConfig.SERVICE_URL, "服务协议",UrlConfig.SHARE_LOGO_URL );
                break;
            case R.id.tv_privacy:
                H5WebActivity.start(this.context, UrlConfig.PRIVACY_URL, "隐私政策",UrlConfig.SHARE_LOGO_URL );
                break;
            case R.id.tv_copyright_notice:
                H5WebActivity.start(this.context, UrlConfig.COPYRIGHT_URL, "权利声明",UrlConfig.SHARE_LOGO_URL );
                break;
            case R.id.btn_contactus:
                H5WebActivity.start(this.context, UrlConfig.CONTACT_URL, "联系我们",UrlConfig.SHARE_LOGO_URL );
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so its views already exist when BaseActivity's
        // onCreate runs. setTitleText follows after both.
        setContentView(R.layout.activity_about);
        super.onCreate(savedInstanceState);

        setTitleText("关于赞！");

        Calendar cal = Calendar.getInstance();
        int nYear = cal.get(Calendar.YEAR);

        tvAppVersion = (TextView) findViewById(R.id.tv_appversion);
        tvCopyright = (TextView) findViewById(R.id.tv_copyright);

        btnAbout = (Button) findViewById(R.id.btn_about);
        btnUpdate = (Button) findViewById(R.id.btn_update);
        btnRelease = (Button) findViewById(R.id.btn_release);

        btnPray= (Button) findViewById(R.id.btn_pray);
        btnContactUs = (Button) findViewById(R.id.btn_contactus);

        tvService=(TextView) findViewById(R.id.tv_service);
        tvPrivacy=(TextView) findViewById(R.id.tv_privacy);
        tvCopyrightNotice=(TextView) findViewById(R.id.tv_copyright_notice);

        // tvAppVersion and tvCopyright get no listener, so they never reach onClick.
        btnAbout.setOnClickListener(this);

        btnContactUs.setOnClickListener(this);

        btnUpdate.setOnClickListener(this);

        btnRelease.setOnClickListener(this);

        btnPray.setOnClickListener(this);

        tvService.setOnClickListener(this);
        tvPrivacy.setOnClickListener(this);
        tvCopyrightNotice.setOnClickListener(this);

        tvAppVersion.setText(AppUtils.getVersionName(this));
        tvCopyright.setText("Copyright©2008-" + nYear);
    }
}
