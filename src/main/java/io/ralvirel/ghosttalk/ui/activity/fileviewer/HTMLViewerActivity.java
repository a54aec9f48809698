package io.ralvirel.ghosttalk.ui.activity.fileviewer;

import android.os.Bundle;

public class HTMLViewerActivity extends WebViewBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Expects an absolute path in "file"; the prefix turns it into a WebView file URL.
		String filePath = "file://" + getIntent().getStringExtra("file");
		wv.loadUrl(filePath);
	}
}
