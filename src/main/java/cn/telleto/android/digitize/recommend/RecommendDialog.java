/*
 * Shows a recommended app's icon, name, developer, size and detail. The yes button opens the app's
 * URL with a VIEW intent, and the no button only dismisses. The constructor inflates the layout
 * and wires both buttons to one listener. bindInfo must run before yes is tapped, since the click
 * reads the bound RecommendInfo's url.
 */
package cn.telleto.android.digitize.recommend;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import cn.telleto.android.digitize.imagecache.AsyncImageView;
import cn.telleto.android.digitize.sw_scjscd_10033.R;

import welderex.hub.ExternalAppLauncher2;
import welderex.hub.ImageLoader;
import welderex.hub.RecommendInfo;

public class RecommendDialog extends Dialog {

	private Activity activity = null;

	private AsyncImageView iconView;
	private TextView nameView;
	private TextView developerView;
	private TextView sizeView;
	private TextView detailView;
	private int imageWidth = 0;
	private int imageHeight = 0;

	private RecommendInfo recommendInfo;
	/**
	 * Shared by both buttons and dispatches on view ID; any other ID does nothing.
	 */
	private View.OnClickListener lisenter = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == R.id.recommend_download_dialog_no) {
				dismiss();
			} else if (id == R.id.recommend_download_dialog_yes) {
				// 启动浏览器
				Uri uri = Uri.parse(recommendInfo.url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// NEW_TASK lets the target open in its own task; the launch goes through
				// ExternalAppLauncher2 instead of startActivity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ExternalAppLauncher2.launch(activity, intent);

				dismiss();
			}
		}
	};

	public RecommendDialog(Context context) {
		super(context, R.style.RecommendDialogTheme);
		// The cast requires an Activity context; any other Context throws ClassCastException here.
		activity = (Activity) context;

		// Width and height both take the px64 dimension, so the icon request is square.
		imageWidth = activity.getResources().getDimensionPixelSize(R.dimen.px64);
		imageHeight = imageWidth;
		this.setContentView(R.layout.recommend_download_dialog);
		iconView = (AsyncImageView) this.findViewById(R.id.recommend_download_dialog_img);
		nameView = (TextView) this.findViewById(R.id.recommend_download_dialog_name);
		developerView = (TextView) this.findViewById(R.id.recommend_download_dialog_developer);
		sizeView = (TextView) this.findViewById(R.id.recommend_download_dialog_size);
		detailView = (TextView) this.findViewById(R.id.recommend_download_dialog_detail);

		this.findViewById(R.id.recommend_download_dialog_yes).setOnClickListener(lisenter);
		this.findViewById(R.id.recommend_download_dialog_no).setOnClickListener(lisenter);

	}

	public void bindInfo(RecommendInfo info) {
		this.recommendInfo = info;
		iconView.imageUrl = info.iconUrl;
		iconView.reqWidth = imageWidth;
		iconView.reqHeight = imageHeight;
		iconView.loadType = 1;
		iconView.rounded = false;
		// The bitmap is set here only when loadBitmap returns one; a null result leaves the view
		// unchanged at this point.
		Bitmap bit = ImageLoader.getInstance().loadBitmap(iconView);
		if (null != bit) {
			iconView.setImageBitmap(bit);
		}
		// Each label is a localized prefix joined to the raw field, so a null field shows as
		// "null".
		nameView.setText(activity.getString(R.string.recommend_download_dialog_name) + recommendInfo.name);
		developerView.setText(activity.getString(R.string.recommend_download_dialog_developer) + recommendInfo.developer);
		sizeView.setText(activity.getString(R.string.recommend_download_dialog_size) + recommendInfo.size);
		detailView.setText(recommendInfo.detail);

	}
}
