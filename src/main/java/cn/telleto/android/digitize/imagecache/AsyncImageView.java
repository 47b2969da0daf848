package cn.telleto.android.digitize.imagecache;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view whose picture is fetched from imageUrl by ImageLoader.loadBitmap, scaled down to
 * about reqWidth x reqHeight; a picture fetched later is set when it arrives.
 */
public class AsyncImageView extends ImageView {
    public String imageUrl;
    public int reqWidth;
    public int reqHeight;
    public int loadType;
    public boolean rounded;

    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
