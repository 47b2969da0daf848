package cn.telleto.android.digitize.activity;

/**
 * The questions answered wrongly, shown as a paper page like QuestionActivity.
 */
public class WrongAnswerListActivity extends QuestionActivity {
}
