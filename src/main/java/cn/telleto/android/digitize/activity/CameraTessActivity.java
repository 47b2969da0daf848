package cn.telleto.android.digitize.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telleto.android.digitize.sw_scjscd_10033.R;

import welderex.hub.Logger;

/**
 * 拍照查词. Opened from the camera button once the CAMERA permission is granted. The picture is
 * taken by the system camera app. This build has no text recognition, so the picture is shown
 * with a note saying so, and no word is looked up.
 */
public class CameraTessActivity extends BaseActivity {

    private static final String TAG = "CameraTessActivity";
    private static final int REQUEST_CAPTURE = 1;

    private ImageView imageView;
    private TextView textView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_camera_tess;
    }

    @Override
    public void initView() {
        imageView = findViewById(R.id.camera_tess_image);
        textView = findViewById(R.id.camera_tess_text);
        findViewById(R.id.camera_tess_retake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
    }

    @Override
    public void initData() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first start; after a recreation the camera result is still to come.
        if (savedInstanceState == null) {
            takePicture();
        }
    }

    private void takePicture() {
        try {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, e);
            textView.setText(R.string.camera_tess_no_camera);
        }
    }

    /**
     * Without an output file the camera app returns a small preview in the "data" extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        if (resultCode != RESULT_OK) {
            textView.setText(R.string.camera_tess_cancelled);
            return;
        }
        Bitmap picture = data == null ? null : (Bitmap) data.getParcelableExtra("data");
        imageView.setImageBitmap(picture);
        textView.setText(R.string.camera_tess_no_ocr);
    }
}
