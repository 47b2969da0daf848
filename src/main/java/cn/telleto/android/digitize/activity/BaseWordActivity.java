package cn.telleto.android.digitize.activity;

/**
 * Base of the screens that work on the word database (see BaseCdbActivity).
 */
public abstract class BaseWordActivity extends BaseActivity {
}
