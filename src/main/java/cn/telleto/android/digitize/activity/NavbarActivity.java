package cn.telleto.android.digitize.activity;

import android.view.View;
import android.widget.TextView;

import cn.telleto.android.digitize.sw_scjscd_10033.R;

/**
 * Base of the screens with a title bar, among them the ones that show lesson, question and review
 * pages through DictWebView. A layout that includes the title bar (layout_navbar) holds the title,
 * the right button and its badge; the fields are looked up once the content view is set.
 */
public abstract class NavbarActivity extends BaseActivity {

    protected View rightButton;
    protected View badgeView;
    private TextView titleView;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        titleView = findViewById(R.id.title_view);
        rightButton = findViewById(R.id.navbar_right_button);
        badgeView = findViewById(R.id.navbar_badge);
    }

    public void setNavbarTitle(String title) {
        titleView.setText(title);
    }

    /**
     * The right button shows only once it has a text.
     */
    public void setRightButtonText(int resId) {
        ((TextView) rightButton).setText(resId);
        rightButton.setVisibility(View.VISIBLE);
    }

    public void setBadgeText(String text) {
        ((TextView) badgeView).setText(text);
        badgeView.setVisibility(View.VISIBLE);
    }

    public void setTitleClickListener(View.OnClickListener listener) {
        titleView.setOnClickListener(listener);
    }

    /**
     * The account may have changed on a screen opened from this one (login, logout).
     */
    public void refreshOnResume() {
        refreshAccount();
    }

    protected void setNavbarTitleRes(int resId) {
        ((TextView) findViewById(R.id.title_view)).setText(resId);
    }
}
