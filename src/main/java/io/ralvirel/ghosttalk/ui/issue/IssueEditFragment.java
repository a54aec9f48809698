/*
 * Builds a new issue room from the typed text and the photos and videos picked into mediaList,
 * then saves it on OK through a chain of asynchronous steps. The media items are uploaded one at a
 * time, a paid room is bought, and then the thread and issue are written. Each step starts the
 * next from its success callback, so only one operation is ever in flight. Every failure ends in
 * failSave, which drops the progress dialog and shows a toast while the text and mediaList stay as
 * they are. The upload step fills each item's ContentData with download URLs, and writeIssue later
 * reads those same objects to build the thread contents and the preview image.
 */
package io.ralvirel.ghosttalk.ui.issue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.functions.HttpsCallableResult;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.Define;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.DateUtil;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.util.ImagePicker;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.common.util.VideoPicker;
import io.ralvirel.ghosttalk.data.IssueData;
import io.ralvirel.ghosttalk.data.ThreadData;
import io.ralvirel.ghosttalk.datautil.FunctionManager;
import io.ralvirel.ghosttalk.datautil.StorageManager;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Composes the contents of a new issue room (a text and any photos and videos) and creates it:
 * the issue at "/issues/<id>" or "/paidIssues/<id>" and its thread at "/issueThreads/<id>". A paid
 * room is paid for through "buyPaidIssueRoom" before anything is written.
 */
public class IssueEditFragment extends CommonFragment {
    /**
     * Request code for the media picker; onActivityResult ignores any other code.
     */
    private static final int REQUEST_PICK_MEDIA = 3005;

    /**
     * Pairs the ContentData that ends up in the thread with the source uri (uploaded as the video
     * file) and the bitmap (shown as the preview and uploaded as the picture).
     */
    private static class MediaData {
        ThreadData.ContentData content;
        Uri uri;
        Bitmap bitmap;
    }

    /**
     * Filled from the fragment arguments in initView; they keep these defaults when no arguments
     * were set.
     */
    private boolean paid = false;
    private String title = "";

    private EditText editContents;
    private LinearLayout viewContent;
    /**
     * Order of addition, which is also the upload order and the order of the contents written to
     * the thread.
     */
    private List<MediaData> mediaList = new ArrayList<>();

    /**
     * edit: IssueOptionFragment always passes false, a new room; existing rooms are not edited.
     */
    public static IssueEditFragment newInstance(boolean paid, boolean edit, String title) {
        IssueEditFragment fragment = new IssueEditFragment();
        // Values go into the arguments bundle so they survive a recreation of the fragment;
        // initView reads them back.
        Bundle args = new Bundle();
        args.putBoolean("paid", paid);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.issue_edit_fragment, container, false);
    }

    @Override
    protected void initView(ViewGroup layoutView) {
        if (getArguments() != null) {
            paid = getArguments().getBoolean("paid", false);
            title = getArguments().getString("title", "");
        }

        editContents = layoutView.findViewById(R.id.edit_contents);
        viewContent = layoutView.findViewById(R.id.view_content);

        layoutView.findViewById(R.id.btn_add_media).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(ImagePicker.getPickPhotoIntent(getContext()), REQUEST_PICK_MEDIA);
            }
        });
        layoutView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    @Override
    protected void setTopTitle() {
        setTopTitle(title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Drops other request codes, cancelled picks and results without a uri.
        if (requestCode != REQUEST_PICK_MEDIA || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;

        Uri uri = data.getData();
        String mime = getContext().getContentResolver().getType(uri);
        DebugLog.d("IssueEdit pick : " + uri + ", " + mime);
        // A type the resolver can't name leaves nothing to decide on, so the pick is dropped.
        if (mime == null) return;

        MediaData media = new MediaData();
        media.uri = uri;
        // Matching is a substring test on the lower-cased type: "video/mp4" becomes a video and
        // "image/jpeg" an image, while anything else, such as "application/pdf", is ignored.
        if (mime.toLowerCase().contains("video")) {
            // The video is previewed by a thumbnail taken from its file path; without a thumbnail
            // the pick is dropped silently.
            media.bitmap = ThumbnailUtils.createVideoThumbnail(VideoPicker.getMediaPath(getContext(), uri), MediaStore.Images.Thumbnails.MINI_KIND);
            if (media.bitmap == null) return;
            // Size comes from the thumbnail; the URL fields stay empty until uploadMedia fills
            // them.
            media.content = new ThreadData.ContentData("video", "", "", media.bitmap.getWidth(), media.bitmap.getHeight());
        } else if (mime.toLowerCase().contains("image")) {
            media.bitmap = ImagePicker.getImageFromUri(getContext(), uri, false);
            if (media.bitmap == null) return;
            media.content = new ThreadData.ContentData("image", "", media.bitmap.getWidth(), media.bitmap.getHeight());
        } else {
            return;
        }
        addMediaView(media);
    }

    private void addMediaView(MediaData media) {
        mediaList.add(media);

        // The type picks both the row layout and the ImageView id inside it; either way the bitmap
        // is shown.
        boolean video = media.content.type.equals("video");
        View layout = LayoutInflater.from(getContext()).inflate(video ? R.layout.issue_edit_video_item : R.layout.issue_edit_image_item, viewContent, false);
        ImageView imageView = layout.findViewById(video ? R.id.issue_video_content : R.id.issue_image_content);
        imageView.setImageBitmap(media.bitmap);
        viewContent.addView(layout);
    }

    private void save() {
        String text = editContents.getText().toString().trim();
        // Text that is only whitespace counts as empty, so at least one media item or some real
        // text is required.
        if (StringUtil.isEmpty(text) && mediaList.isEmpty()) {
            showToast(getString(R.string.error_issue_no_contents));
            return;
        }

        showProgressDialog();
        uploadMedia(0, text);
    }

    /**
     * Uploads the photos and videos one after another, then pays for a paid room and writes.
     */
    private void uploadMedia(final int index, final String text) {
        // End of the chain: once all items are uploaded, or at once when none were picked, a paid
        // room goes through payment and a free one is written directly.
        if (index >= mediaList.size()) {
            if (paid) buyRoom(text);
            else writeIssue(text);
            return;
        }

        final MediaData media = mediaList.get(index);
        // Recomputed for each item, and a video's file and picture share this prefix with the
        // suffixes "_video.mp4" and "_image.jpg".
        final String name = "files/" + AppData.get().getUserID() + "_issue_" + DateUtil.getTimeStamp();
        // Shared by both branches and always the last upload for an item, so only this listener
        // advances the index.
        final StorageManager.StorageTaskListener imageListener = new StorageManager.StorageTaskListener() {
            @Override
            public void onError(@Nullable String message) {
                failSave(message);
            }

            @Override
            public void onComplete(@Nullable Object result) {
                // A result that isn't a Uri is treated as a failure with the default message.
                if (!(result instanceof Uri)) {
                    failSave(null);
                    return;
                }
                // A video's picture is its thumbnail; a photo's is the photo itself.
                if (media.content.type.equals("video")) media.content.thumbnail = result.toString();
                else media.content.content = result.toString();
                uploadMedia(index + 1, text);
            }
        };

        // A video makes two uploads in order: the file, whose URL becomes content, then the
        // thumbnail through imageListener. A photo makes one upload.
        if (media.content.type.equals("video")) {
            StorageManager.updateFileTask(getContext(), "video/mp4", name + "_video.mp4", media.uri, new StorageManager.StorageTaskListener() {
                @Override
                public void onError(@Nullable String message) {
                    failSave(message);
                }

                @Override
                public void onComplete(@Nullable Object result) {
                    if (!(result instanceof Uri)) {
                        failSave(null);
                        return;
                    }
                    media.content.content = result.toString();
                    StorageManager.updateImageTask(name + "_image.jpg", media.bitmap, imageListener);
                }
            });
        } else {
            StorageManager.updateImageTask(name + "_image.jpg", media.bitmap, imageListener);
        }
    }

    /**
     * A paid room costs AppData.getIssueRoomPrice(); the server takes it and answers status "ok".
     */
    private void buyRoom(final String text) {
        // Only the data version and the buyer are sent; the price is decided on the server.
        Map<String, Object> input = new HashMap<>();
        input.put("verNo", Define.DATA_VER);
        input.put("userID", AppData.get().getUserID());

        FunctionManager.callPriceFunctionTask(getContext(), "buyPaidIssueRoom", input, new FunctionManager.FunctionTaskListener() {
            @Override
            public void onComplete(@Nullable Object result) {
                // Anything other than a Map whose "status" is exactly "ok" fails with the default
                // message. Because payment comes after the uploads, a failed upload never reaches
                // this call.
                Object data = ((HttpsCallableResult) result).getData();
                if (!(data instanceof Map) || !"ok".equals(((Map) data).get("status"))) {
                    failSave(null);
                    return;
                }
                writeIssue(text);
            }

            @Override
            public void onError(@Nullable String error) {
                failSave(error);
            }
        });
    }

    private void writeIssue(String text) {
        String issuePath = paid ? "paidIssues/" : "issues/";
        // push() only generates a key on the client and writes nothing; the same id names both the
        // issue and its thread.
        String issueID = AppData.get().getDatabaseReference(issuePath, true).push().getKey();
        String userID = AppData.get().getUserID();

        // The text comes first, then the photos and videos in the order they were added.
        JSONArray contents = new JSONArray();
        IssueData.Meta issueMeta = new IssueData.Meta();
        try {
            if (!StringUtil.isEmpty(text)) {
                // The text is HTML-escaped before newlines become tags, so "a<b" followed by a
                // line break and "c" is stored as "a&lt;b<br>c".
                contents.put(new ThreadData.ContentData("text", TextUtils.htmlEncode(text).replace("\n", "<br>"), false, false).toJson());
            }
            for (MediaData media : mediaList) {
                contents.put(media.content.toJson());
                // The first media item supplies the preview: a video's thumbnail URL or a photo's
                // own URL.
                if (StringUtil.isEmpty(issueMeta.previewImage)) {
                    issueMeta.previewImage = media.content.type.equals("video") ? media.content.thumbnail : media.content.content;
                }
            }
        } catch (Exception e) {
            failSave(e.getMessage());
            return;
        }

        // ServerValue.TIMESTAMP is a placeholder that the database replaces with its own time on
        // write.
        ThreadData.Meta threadMeta = new ThreadData.Meta(true, ServerValue.TIMESTAMP, userID, title);
        threadMeta.contents = contents.toString();

        issueMeta.creationDate = ServerValue.TIMESTAMP;
        issueMeta.creatorID = userID;
        issueMeta.title = title;
        // The preview keeps the trimmed plain text, not the HTML-encoded form used in the thread.
        issueMeta.previewText = text;

        // The thread and the issue are written in one update, so a listed issue always has its
        // thread.
        Map<String, Object> map = new HashMap<>();
        // Keys are relative to the root "/" given to updateChildren, so both paths are written by
        // the same call.
        map.put("issueThreads/" + issueID + "/meta", threadMeta.toMap());
        map.put(issuePath + issueID, issueMeta);
        AppData.get().updateChildren("/", map, true, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                if (error != null) {
                    failSave(error.getMessage());
                    return;
                }

                DebugLog.d("IssueEdit created : " + issuePath + issueID);
                dismissProgressDialog();
                // The room is made: the option popup under this screen closes with it.
                activity.removeFragment("issue_option", true);
                close(false);
            }
        });
    }

    private void failSave(String message) {
        // A null or empty message falls back to the generic create error.
        dismissProgressDialog();
        showToast(StringUtil.isEmpty(message) ? getString(R.string.error_issue_create) : message);
    }
}
