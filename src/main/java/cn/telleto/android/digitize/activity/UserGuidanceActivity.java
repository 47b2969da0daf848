package cn.telleto.android.digitize.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import cn.telleto.android.digitize.sw_scjscd_10033.R;

/**
 * First-launch guide, opened by StartActivity while the launch count is under the guide limit.
 * Its start button, or back, goes on to the home screen.
 */
public class UserGuidanceActivity extends BaseActivity {

    public static final String EXTRA_SHOW_IMAGE = "showImage";

    private boolean opened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guidance);

        // Without the extra only the start button is shown.
        boolean showImage = getIntent().getBooleanExtra(EXTRA_SHOW_IMAGE, false);
        findViewById(R.id.guide_image).setVisibility(showImage ? View.VISIBLE : View.GONE);

        findViewById(R.id.guide_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMain();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            openMain();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the home screen the same way StartActivity does, once.
     */
    private void openMain() {
        if (opened) {
            return;
        }
        opened = true;
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(MainActivity.EXTRA_FOR_HOME, true);
        startActivity(intent);
        finish();
    }
}
