/*
 * Edits one box's name, intro, public switch and cover image, deletes the box, or opens
 * BoxSongsActivity for its songs. onCreate reads boxId, name, cover and the public flag from the
 * intent, finishes at once when boxId is 0, and asks /box/userboxinfo for the stored values.
 * MSG_BOX_INFO then overwrites the form with those values. The cover comes from the gallery (102)
 * or the camera (101) through onActivityResult into imagePath. submitChanges posts a multipart
 * form with these values. Each HTTP callback passes its result to the handler, which updates
 * views, shows toasts, and on success posts RefreshState and closes the screen.
 */
package com.britenia.zanplayer.member.box;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.britenia.zanplayer.api.model.RefreshState;
import com.britenia.zanplayer.main.BaseActivity;
import com.britenia.zanplayer.model.BaseModel;
import com.britenia.zanplayer.model.BoxModel;
import com.britenia.zanplayer.utils.CommonDialog;
import com.britenia.zanplayer.utils.ToastUtils;
import com.britenia.zanplayer.view.TXImageView;
import com.britenia.zanplayer.widget.ActionSheetDialog;
import com.zms.android.R;

import app.config.UrlConfig;
import app.api.ApiConstants;
import app.display.JsonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ChangeBoxActivity extends BaseActivity implements View.OnClickListener {

    /**
     * What codes for the messages the HTTP callbacks send to handler; each case in handleMessage
     * matches one request.
     */
    public static final int MSG_DELETE_BOX = 100001;
    public static final int MSG_BOX_INFO = 100002;
    public static final int MSG_CHANGE_BOX = 100003;


    private TXImageView avatarView = null;
    private Button publicButton;
    private EditText titleEdit;
    private EditText descEdit;
    private Button changeButton;

    private ImageButton deleteButton;
    private RelativeLayout avatarLayout;
    private Button songsButton;

    /**
     * 1 for public, 0 for private. The switch background follows it, and it is sent as the status
     * part "1" or "0".
     */
    private int isPublic = 1;
    /**
     * Local file path of a newly chosen cover; when null or empty, submitChanges sends no cover
     * part.
     */
    private String imagePath;
    /**
     * Output Uri given to the camera, set just before the capture starts and read back for request
     * 101.
     */
    private Uri imageUri;
    /**
     * Created on first use and reused by later showProgress calls.
     */
    private ProgressDialog progressDialog;

    /**
     * 0 means no box: onCreate finishes, and deleteBox and loadBoxInfo return without a request.
     */
    private int boxId;
    private String boxName;
    private String boxCover;

    /**
     * Last model received from the server, or null until MSG_BOX_INFO arrives. It is passed to
     * BoxSongsActivity so songs show before that screen's own load.
     */
    private BoxModel boxModel = null;

    /**
     * GET /box/delbox with boxId and f=json, then hands the error code to MSG_DELETE_BOX. An empty
     * reply or a null model sends no message, so no toast appears.
     */
    private void deleteBox() {

        if (boxId == 0) {
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("boxId", boxId);
        params.put("f", "json");
        AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(
                        UrlConfig.buildUrl(this, "/box/delbox", params)),
                new AsyncHttpClient.StringCallback()  {

                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                        if (result == null || result.length() == 0) {
                            return;
                        }
                        BaseModel model = (BaseModel) JsonUtils.fromJson(result,
                                BaseModel.class);
                        if (model != null) {
                            Message msg = new Message();
                            msg.what = MSG_DELETE_BOX;
                            msg.obj = model.mErrorCode;

                            handler.sendMessage(msg);
                        }
                    }

                });
    }

    /**
     * Created during activity construction on the main thread, so the view updates in
     * handleMessage run there.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(final @NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_BOX_INFO:
                    if(msg.obj != null){
                        // Assigned before the success check, so a failed reply still replaces
                        // boxModel and is what the songs screen later receives.
                        boxModel = (BoxModel) msg.obj;
                        if(ApiConstants.SUCCESS_CODE.equals(boxModel.mErrorCode)){
                            if(boxModel.boxName != null){
                                titleEdit.setText(boxModel.boxName);
                            }
                            if(boxModel.boxIntro != null){
                                descEdit.setText(boxModel.boxIntro);
                            }
                            // Server status true maps to 1, and the switch drawable is set to
                            // match.
                            isPublic = boxModel.boxStatus ? 1 : 0;
                            if(boxModel.boxStatus){
                                publicButton.setBackgroundResource(R.drawable.switch_on);
                            } else {
                                publicButton.setBackgroundResource(R.drawable.switch_off);
                            }
                        }
                    }
                    break;
                case MSG_CHANGE_BOX:
                    if (msg.obj != null) {
                        // The error code is read as a String here, as in MSG_DELETE_BOX.
                        String errorCode = (String) msg.obj;

                        if (ApiConstants.SUCCESS_CODE.equals(errorCode)) {
                            Toast.makeText(mContext, R.string.change_box_success,Toast.LENGTH_LONG).show();
                            EventBus.getDefault().post(new RefreshState(true));
                            onBackPressed();
                        } else {
                            Toast.makeText(mContext, R.string.change_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                    // Closes the submit progress in every outcome, including a null error code.
                    dismissProgress();
                    break;
                case MSG_DELETE_BOX:
                    if (msg.obj != null) {
                        String errorCode = (String) msg.obj;

                        // Unlike MSG_CHANGE_BOX, there is no progress dialog to close, since
                        // deleteBox never shows one.
                        if (ApiConstants.SUCCESS_CODE.equals(errorCode)) {
                            Toast.makeText(mContext, R.string.delete_success, Toast.LENGTH_LONG).show();
                            EventBus.getDefault().post(new RefreshState(true));

                            onBackPressed();
                        } else {
                            Toast.makeText(mContext, R.string.delete_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Index 0 of the dialog buttons runs deleteBox; every other index does nothing here, and true
     * is returned for all.
     */
    private void confirmDeleteBox(){
        CommonDialog dialog = new CommonDialog(ChangeBoxActivity.this, "删除歌单", "确定要删除这个歌单和歌单中的歌曲吗？", "确定", "取消");
        dialog.setCallback(new CommonDialog.ButtonCallback() {
            @Override
            public boolean onButtonClick(Dialog dialog, int index) {
                switch (index){
                    case 0:
                        deleteBox();
                        break;
                }
                return true;
            }
        });
        dialog.show();
    }


    /**
     * Reuses one ProgressDialog. The key listener returns true only for Back, which consumes it,
     * so the dialog cannot be dismissed with Back while a submit is running.
     */
    private void showProgress(String title, String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }

        progressDialog.setTitle(title);
        progressDialog.setMessage(message);

        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        progressDialog.setIndeterminate(true);
        progressDialog.show();

    }

    /**
     * Does nothing when showProgress was never called.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Decodes the whole file into the avatar preview and only then records the path for upload. A
     * null path shows a toast and leaves any earlier imagePath in place.
     */
    private void showImage(String imagePath) {
        if (imagePath != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

            avatarView.setImageBitmap(bitmap);
            this.imagePath = imagePath;
        } else {

            Toast.makeText(this, "获取相册图片失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the DATA column of the first row, or null when the query gives no cursor or no rows;
     * the cursor is closed in both cases.
     */
    private String queryImagePath(Uri uri, String selection) {
        String imagePath = null;
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return imagePath;
    }

    /**
     * Before API 19 the picker returns a plain content Uri that can be queried directly.
     */
    private void handleOldImagePick(Intent data) {
        Uri uri = data.getData();
        String imagePath = queryImagePath(uri, null);
        showImage(imagePath);
    }

    /**
     * Picker result on API 19 and above. For media documents a docId such as "image:57" becomes
     * the selection "_id=57" against external images. For download documents, a "raw:" prefix
     * holds the file path itself; otherwise the docId is parsed as a number under
     * public_downloads, and non-numeric text leaves the path null. Any other authority
     * leaves the path null, which ends in the toast.
     */
    @TargetApi(19)
    private void handleDocumentImagePick(Intent data) {
        String imagePath = null;
        Uri uri = data.getData();
        if (DocumentsContract.isDocumentUri(this, uri)) {
            //如果是document类型的Uri，则用document id处理
            String docId = DocumentsContract.getDocumentId(uri);

            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {//media格式
                String id = docId.split(":")[1];//解析出数字形式的id
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = queryImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                if (docId.startsWith("raw:")) {
                    imagePath = docId.replaceFirst("raw:", "");
                } else {
                    try {
                        Uri contentUri = ContentUris.withAppendedId(Uri.parse
                                ("content://downloads/public_downloads"), Long.valueOf(docId));

                        imagePath = queryImagePath(contentUri, null);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            //如果是content类型的Uri，则用普通方式处理
            imagePath = queryImagePath(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            //如果是file类型的Uri，直接获取图片路径
            imagePath = uri.getPath();
        }
        showImage(imagePath);
    }


    /**
     * 101 is the camera capture into imageUri and 102 is the gallery pick; 103 is only used for
     * the permission request. For the camera, imagePath is set only when the capture succeeds, so
     * the upload sends the captured file.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 101:
                if (resultCode == RESULT_OK) {
                    // Same cache file that onClick created imageUri from, so the path points at
                    // the file the camera just wrote.
                    imagePath = new File(getExternalCacheDir(), "output_box_image.jpg").getAbsolutePath();
                    Bitmap bitmap;
                    // Reads the preview through imageUri with the content resolver, which accepts
                    // both FileProvider and file Uris; the stream closes on exit. A read failure
                    // keeps imagePath but leaves the old preview.
                    try (InputStream in = getContentResolver().openInputStream(imageUri)) {
                        bitmap = BitmapFactory.decodeStream(in);
                        avatarView.setImageBitmap(bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (imagePath != null && !new File(imagePath).exists()) {
                    imagePath = null;
                }
                break;
            case 102:
                if (resultCode == RESULT_OK) {
                    //判断手机系统版本号
                    if (Build.VERSION.SDK_INT >= 19) {
                        //4.4及以上系统使用这个方法处理图片
                        handleDocumentImagePick(data);
                    } else {
                        //4.4以下系统使用这个方法处理选中的图片
                        handleOldImagePick(data);
                    }
                }
                break;
        }
    }

    /**
     * Fills the form from the intent values so it shows something before the server reply;
     * MSG_BOX_INFO later overwrites name, intro and switch.
     */
    private void initViews() {
        avatarView = (TXImageView) findViewById(R.id.civ_avatar);
        changeButton = (Button) findViewById(R.id.btn_change);
        deleteButton = (ImageButton) findViewById(R.id.btn_delete);
        titleEdit = (EditText) findViewById(R.id.et_title);
        descEdit = (EditText) findViewById(R.id.et_desc);
        publicButton = (Button) findViewById(R.id.btn_public);
        avatarLayout = (RelativeLayout) findViewById(R.id.rl_avatar);
        songsButton = (Button) findViewById(R.id.btn_songs);

        if(!TextUtils.isEmpty(boxCover)) {
            avatarView.loadImage(boxCover, R.drawable.pic_bkd_default);
        }
        if(!TextUtils.isEmpty(boxName)) {
            titleEdit.setText(boxName);
        }
        if(isPublic == 1 ){
            publicButton.setBackgroundResource(R.drawable.switch_on);
        }else{
            publicButton.setBackgroundResource(R.drawable.switch_off);
        }
        avatarLayout.setOnClickListener(this);
        publicButton.setOnClickListener(this);
        changeButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        songsButton.setOnClickListener(this);

    }


    /**
     * Called in onCreate before initViews. The reply reaches the handler only as a later
     * main-thread message, after onCreate has returned, so the views already exist.
     */
    private void loadBoxInfo(){
        if(boxId == 0){
            return;
        }
        HashMap<String,Object> params = new HashMap<>();
        params.put("boxid",boxId);
        AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(
                        UrlConfig.buildUrl(this, "/box/userboxinfo", params)),
                new AsyncHttpClient.StringCallback(){
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                        if (result == null || result.length() == 0) {
                            return;
                        }
                        BoxModel model = (BoxModel) JsonUtils.fromJson(result, BoxModel.class);
                        if( model != null){
                            Message msg = new Message();
                            msg.what = MSG_BOX_INFO;
                            msg.obj = model;

                            handler.sendMessage(msg);
                        }
                    }
        });
    }

    /**
     * An empty title shows a toast and focuses the field without any request. Otherwise the
     * progress dialog stays up until the handler or an error path dismisses it.
     */
    private void submitChanges(){
        String title = titleEdit.getText().toString();

        if(TextUtils.isEmpty(title)){
            ToastUtils.showToast(this, R.string.boxname_not_empty, Toast.LENGTH_LONG);
            titleEdit.requestFocus();
            return;
        }

        String desc = descEdit.getText().toString();
        showProgress("", "数据提交中，请稍等");

        descEdit.clearFocus();
        titleEdit.clearFocus();

        AsyncHttpRequest request;

        HashMap<String, Object> params = new HashMap<>();

        // boxid travels in the URL query; name, intro, status and cover go in the multipart body.
        params.put("boxid",boxId);

        request = new AsyncHttpPost(
                UrlConfig.buildUrl(mContext,UrlConfig.BOX_API_URL,params));

        MultipartFormDataBody body = new MultipartFormDataBody();

        if(!TextUtils.isEmpty(imagePath)){
            // The cover part is sent only when a new image was chosen, so the server keeps the old
            // cover otherwise.
            body.addFilePart("cover",new File(imagePath));
        }

        body.addStringPart("name",title);
        body.addStringPart("intro",desc);
        body.addStringPart("status",""+isPublic);

        request.setBody(body);


        AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                // A transport error or an empty reply only closes the progress dialog; the user
                // sees no toast.
                if (e != null) {
                    e.printStackTrace();
                    dismissProgress();
                    return;
                }
                if (result == null || result.length() == 0) {
                    dismissProgress();
                    return;
                }
                BaseModel model = (BaseModel) JsonUtils.fromJson(result,
                        BaseModel.class);
                if (model != null) {
                    Message msg = new Message();
                    msg.what = MSG_CHANGE_BOX;
                    msg.obj = model.mErrorCode;

                    handler.sendMessage(msg);
                } else {
                    dismissProgress();
                }
            }

        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
			case R.id.rl_avatar:
                List<String> list = new ArrayList<>();
                list.add(getString(R.string.album));
                list.add(getString(R.string.camera));

                ActionSheetDialog.create(this.mContext, list,
                        new ActionSheetDialog.OnItemClickListener() {

                            @Override
                            public void onItemClick(int position) {
                                // Position 0 is the album entry, added first to the list; any
                                // other position is the camera.
                                if (position == 0) {
                                    // Without the storage permission, this tap only requests it
                                    // with code 103, and the picker is not started in that branch.
                                    if (ContextCompat.checkSelfPermission(mContext,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(ChangeBoxActivity.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 103);
                                    } else {
                                        Intent intent = new Intent("android.intent.action.GET_CONTENT");
                                        intent.setType("image/*");
                                        startActivityForResult(intent, 102);
                                    }

                                } else {

                                    // Deletes the previous capture first so the camera writes a
                                    // fresh file. If deletion throws, the capture is not started.
                                    File outFileImage = new File(getExternalCacheDir(), "output_box_image.jpg");
                                    try {
                                        if (outFileImage.exists()) {
                                            outFileImage.delete();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    if (Build.VERSION.SDK_INT >= 24) {
                                        imageUri = FileProvider.getUriForFile(mContext, "com.zms" +
                                                ".pickphoto.fileprovider", outFileImage);
                                    } else {
                                        imageUri = Uri.fromFile(outFileImage);
                                    }
                                    Intent intent2 = new Intent("android.media.action.IMAGE_CAPTURE");
                                    intent2.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                    startActivityForResult(intent2, 101);

                                }

                            }
                        }).show();
                break;
            case R.id.btn_public:
                // Flips between 1 and 0 and swaps the drawable; nothing is sent until
                // submitChanges.
                if(isPublic == 1){
                    publicButton.setBackgroundResource(R.drawable.switch_off);
                    isPublic = 0;
                }else {
                    publicButton.setBackgroundResource(R.drawable.switch_on);
                    isPublic = 1;
                }

                break;
            case R.id.btn_change:
                submitChanges();
                break;
            case R.id.btn_delete:
                confirmDeleteBox();
                break;
            case R.id.btn_songs:
                Intent intent = new Intent(ChangeBoxActivity.this,BoxSongsActivity.class);
                // Sent as text because BoxSongsActivity reads it with getStringExtra, e.g. 15
                // becomes "15".
                intent.putExtra("boxId",""+boxId);
                if(boxModel != null){
                    intent.putExtra("boxModel",boxModel);
                }
                startActivity(intent);
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so BaseActivity's onCreate runs with the views
        // already inflated.
        setContentView(R.layout.activity_changebox);
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, which the check below treats as no box.
        boxId = getIntent().getIntExtra("boxId",0);
        boxName = getIntent().getStringExtra("boxName");
        if(!TextUtils.isEmpty(boxName)) {
            setTitleText(boxName);
        }

        boxCover = getIntent().getStringExtra("boxCover");

        if(boxId == 0){
            ToastUtils.showToast(mContext,R.string.box_id_empty,Toast.LENGTH_LONG);
            finish();
            return;
        }
        // When the extra is absent, the default true makes the box start as public (1).
        isPublic = getIntent().getBooleanExtra("isPublic",true) ? 1 : 0;

        loadBoxInfo();
        initViews();

    }

}
