/*
 * Shows a text file or a remote document inside the base WebView. For a file extra, it loads a
 * bundled text viewer page, reads the whole file into memory and passes the text to the page in
 * two ways: a script call and a getText bridge. For a url extra, images and videos load straight
 * into the WebView. Any other URL goes through an external document viewer page, with the URL
 * encoded as a query parameter.
 */
package io.ralvirel.ghosttalk.ui.activity.fileviewer;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.util.FileUtil;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLEncoder;
import java.util.Arrays;

public class TextViewerActivity extends WebViewBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent() == null) return;

		String fileName = "";
		String fileType = "";

		if (getIntent().hasExtra("name"))
			fileName = getIntent().getStringExtra("name");

		if (getIntent().hasExtra("type"))
			fileType = getIntent().getStringExtra("type");

		setTopTitle(fileName);

		if (getIntent().hasExtra("file")) {
			String localPath = getIntent().getStringExtra("file");
			File file = new File(Uri.parse(localPath).getPath());
			try {
				// Percent-encodes the file URL so it fits in the file query parameter. If encoding
				// throws, the raw path is kept.
				localPath = Uri.encode("file://" + localPath, "UTF-8");
			} catch (Exception e) { }

			wv.loadUrl("file:///android_asset/textviewer/index.html?file=" + localPath);
			StringBuilder text = new StringBuilder();
			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
				String line;
				// readLine strips line terminators, so each line, including the last, is ended
				// again with '\n'.
				while ((line = br.readLine()) != null) {
					text.append(line);
					text.append('\n');
				}
				String content = text.toString();
				wv.addJavascriptInterface(new WebAppInterface(this, content), "Android");
				// pass the content as a properly escaped JS string literal
				wv.loadUrl("javascript:showFile(" + JSONObject.quote(content) + ")");
			} catch (Exception e) {
				e.printStackTrace();
				// A read failure is shown as a toast with the exception message, and the page
				// stays without content.
				showToast(e.getMessage());
			}
		} else if (getIntent().hasExtra("url")) {
			String url = getIntent().getStringExtra("url");
			String ext = FileUtil.getExtension(fileName);

			DebugLog.d("TextViewerActivity : " + url);
			DebugLog.d("TextViewerActivity : " + fileName);
			DebugLog.d("TextViewerActivity : " + ext);
			DebugLog.d("TextViewerActivity : " + fileType);

			// Either the type extra or the extension of the name counts. The type test is a
			// substring match, so any type containing "image" qualifies.
			if (fileType.contains("image") || Arrays.asList(FileUtil.IMAGE_EXT).contains(ext)) {
				wv.loadUrl(url);
			} else if (fileType.contains("video") || Arrays.asList(FileUtil.VIDEO_EXT).contains(ext)) {
				wv.loadUrl(url);
			} else {
				try {
					wv.loadUrl("http://drive.google.com/viewer?embedded=true&url=" + URLEncoder.encode(url, "utf-8"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Scripts in the page reach this bridge under the name Android. getText returns the file text
	 * captured when the bridge was created.
	 */
	class WebAppInterface {
		private String text;
		WebAppInterface(Context context, String text) {
			this.text = text;
		}
		@JavascriptInterface
		public String getText() {
			return text;
		}
	}
}
