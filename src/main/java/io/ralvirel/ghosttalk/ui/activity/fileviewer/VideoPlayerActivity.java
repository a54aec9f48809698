/*
 * Plays a video from the url extra in a VideoView with standard media controls, and puts the name
 * extra in the toolbar title. A progress dialog covers the wait until the player is prepared or
 * reports an error. Without a url extra nothing plays and no dialog appears.
 */
package io.ralvirel.ghosttalk.ui.activity.fileviewer;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.widget.CommonImageButton;
import io.ralvirel.ghosttalk.ui.common.CommonActivity;

public class VideoPlayerActivity extends CommonActivity {

	private VideoView videoView;
	protected View toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fileviewer_video_activity);
		toolbar = findViewById(R.id.toolbar);
		videoView = findViewById(R.id.video_view);
		String videoName = "Image";
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("name"))
				videoName = intent.getStringExtra("name");

			if (intent.hasExtra("url")) {
				String videoUrl = intent.getStringExtra("url");
				Uri videoUri = Uri.parse(videoUrl);

				videoView.setVideoURI(videoUri);
				// The controller is anchored to the video view so that its controls appear over
				// it.
				MediaController mediaController = new MediaController(this);
				mediaController.setAnchorView(videoView);
				videoView .setMediaController(mediaController);
				videoView.requestFocus();
				videoView.start();

				// Both the prepared and the error callbacks close the dialog, so a failed load
				// does not leave it on screen.
				showProgressDialog("Loading...");
				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mediaPlayer) {
						dismissProgressDialog();
					}
				});
				videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
						dismissProgressDialog();
						// Returning false leaves the error unhandled here, so VideoView's own
						// error handling still runs.
						return false;
					}
				});
			}
		}
		setTopTitle(videoName);
	}

	/**
	 * Sets the title and wires the back button to onBackPressed. It is skipped when the layout has
	 * no toolbar view.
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
