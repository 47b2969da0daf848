package cn.telleto.android.digitize.activity;

/**
 * Base of the screens with a title bar, among them the ones that show lesson, question and review
 * pages through DictWebView.
 */
public abstract class NavbarActivity extends BaseActivity {
}
