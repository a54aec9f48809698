/*
 * A base screen for viewers. onCreate inflates the layout, keeps the toolbar and WebView in
 * protected fields for subclasses, and turns on scripts, local file access and pinch zoom without
 * on-screen controls. setTopTitle then fills the toolbar title and connects its back button.
 */
package io.ralvirel.ghosttalk.ui.activity.fileviewer;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.widget.CommonImageButton;
import io.ralvirel.ghosttalk.ui.common.CommonActivity;

/**
 * Viewer screen holding a toolbar and a WebView (wv) that runs scripts and reads local files.
 */
public class WebViewBaseActivity extends CommonActivity {

	protected WebView wv;
	protected View toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fileviewer_web_activity);
		toolbar = findViewById(R.id.toolbar);
		wv = findViewById(R.id.web_view);

		WebSettings settings = wv.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setAllowFileAccessFromFileURLs(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		// Links and redirects stay in this viewer.
		wv.setWebViewClient(new WebViewClient());
	}

	public void setTopTitle(String title) {
		// Returns quietly when no toolbar was found, as before onCreate has run.
		if (toolbar == null)
			return;

		TextView tvTitle = toolbar.findViewById(R.id.tv_top_title);
		tvTitle.setText(title);

		CommonImageButton btnNaviBack = toolbar.findViewById(R.id.btn_navi_back);
		btnNaviBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toolbar arrow goes through onBackPressed, so a subclass that overrides it
				// behaves the same for the arrow and the system back key.
				onBackPressed();
			}
		});
	}
}
