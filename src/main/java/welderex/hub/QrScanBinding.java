/*
 * Holds direct references to the views of the qr_scan layout so the scan screen reads them as
 * fields instead of looking each one up. The static inflate methods create the layout and pass its
 * root to bind, which runs the constructor. The constructor resolves every field once by id from
 * that root, and getRoot hands the same root back to whoever adds it to a window.
 */
package welderex.hub;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding of layout qr_scan. The buttons keep the ids the screen's click handler compares
 * (iv_back, iv_flash, tv_flash, iv_gallery); tv_flash is the torch label.
 */
public final class QrScanBinding implements ViewBinding {
    @NonNull
    private final View rootView;
    @NonNull
    public final PreviewView qrcodeView;
    @NonNull
    public final QrScanOverlayView scanOverlay;
    @NonNull
    public final View containerLayout;
    @NonNull
    public final ImageView backButton;
    @NonNull
    public final TextView hintView;
    @NonNull
    public final TextView tvHint;
    @NonNull
    public final ImageView flashButton;
    @NonNull
    public final TextView rejectHintView;
    @NonNull
    public final ImageView galleryButton;

    private QrScanBinding(@NonNull View rootView) {
        this.rootView = rootView;
        this.qrcodeView = rootView.findViewById(R.id.qrcode_view);
        this.scanOverlay = rootView.findViewById(R.id.scan_overlay);
        this.containerLayout = rootView.findViewById(R.id.container_layout);
        this.backButton = rootView.findViewById(R.id.iv_back);
        this.hintView = rootView.findViewById(R.id.hint_view);
        this.tvHint = rootView.findViewById(R.id.tv_hint);
        this.flashButton = rootView.findViewById(R.id.iv_flash);
        this.rejectHintView = rootView.findViewById(R.id.tv_flash);
        this.galleryButton = rootView.findViewById(R.id.iv_gallery);
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static QrScanBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's layout_ attributes have nothing to resolve against, so they
        // are dropped.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static QrScanBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false still uses the parent to build the root's layout
        // params from the XML. The root is added by hand below only when asked, so a null parent
        // or a false flag leaves it detached.
        View root = inflater.inflate(R.layout.qr_scan, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static QrScanBinding bind(@NonNull View rootView) {
        return new QrScanBinding(rootView);
    }
}
