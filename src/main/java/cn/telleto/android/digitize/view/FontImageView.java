package cn.telleto.android.digitize.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Icon view used for pronunciation buttons and word images. While its sound plays it is kept in
 * the selected state, so a selector drawable can show the playing icon.
 */
public class FontImageView extends AppCompatImageView {

    public FontImageView(Context context) {
        super(context);
    }

    public FontImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
