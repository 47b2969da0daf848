package cn.telleto.android.digitize.activity;

import android.view.View;
import android.widget.TextView;

import cn.telleto.android.digitize.sw_scjscd_10033.R;

/**
 * Base of the screens with a title bar, among them the ones that show lesson, question and review
 * pages through DictWebView.
 */
public abstract class NavbarActivity extends BaseActivity {

    /**
     * The title bar's title_view: the back arrow and the page title in one view, set up after
     * setContentView.
     */
    protected void setTitleClickListener(View.OnClickListener listener) {
        findViewById(R.id.title_view).setOnClickListener(listener);
    }

    protected void setNavbarTitleRes(int resId) {
        ((TextView) findViewById(R.id.title_view)).setText(resId);
    }
}
