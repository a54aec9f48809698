/*
 * Shows one image, loaded with Glide from the url extra. The toolbar title is the name extra, or
 * "Image" when that extra is absent. When there is no intent, both defaults stay in place.
 */
package io.ralvirel.ghosttalk.ui.activity.fileviewer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.widget.CommonImageButton;
import io.ralvirel.ghosttalk.ui.common.CommonActivity;

public class ImageViewerActivity extends CommonActivity {

	private ImageView imgContent;
	protected View toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fileviewer_image_activity);
		toolbar = findViewById(R.id.toolbar);
		imgContent = findViewById(R.id.img_content);
		String imageName = "Image";
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("name"))
				imageName = intent.getStringExtra("name");

			// Without a url extra the image view is left empty, but the title is still set below.
			if (intent.hasExtra("url")) {
				String imageUrl = intent.getStringExtra("url");
				Uri imageUri = Uri.parse(imageUrl);
				Glide.with(this).load(imageUri).into(imgContent);
			}
		}
		setTopTitle(imageName);
	}

	/**
	 * Sets the toolbar title and makes its back button act like the system back key. It does
	 * nothing when the layout has no toolbar view.
	 */
	public void setTopTitle(String title) {
		if (toolbar == null)
			return;

		TextView tvTitle = toolbar.findViewById(R.id.tv_top_title);
		tvTitle.setText(title);

		CommonImageButton btnNaviBack = toolbar.findViewById(R.id.btn_navi_back);
		btnNaviBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}	
}
