/*
 * Lets the user pick images and videos from the media store: type 100 images, 102 videos, 101
 * both, newest first, videos no longer than the given duration. A list with a check box per item
 * keeps the picked images and videos within their counts; Done hands the picked items to the
 * callback that start() was given, and back hands it an empty list.
 */
package com.evsavel.mediapicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.evsavel.mediapicker.entity.Media;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PickerActivity extends AppCompatActivity {
    public static final int PICKER_IMAGE = 100;
    public static final int PICKER_IMAGE_VIDEO = 101;
    public static final int PICKER_VIDEO = 102;

    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_MAX_DURATION = "max_duration";
    private static final String EXTRA_MAX_IMAGES = "max_images";
    private static final String EXTRA_MAX_VIDEOS = "max_videos";

    static IMediaSelectImpl pendingCallback;

    private IMediaSelectImpl callback;
    private final List<Media> medias = new ArrayList<>();
    private ListView list;
    private int maxImages;
    private int maxVideos;

    public static void start(Activity activity, int type, int maxDuration, int maxImageCount, int maxVideoCount,
                             IMediaSelectImpl callback) {
        pendingCallback = callback;
        activity.startActivity(new Intent(activity, PickerActivity.class)
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_MAX_DURATION, maxDuration)
                .putExtra(EXTRA_MAX_IMAGES, maxImageCount)
                .putExtra(EXTRA_MAX_VIDEOS, maxVideoCount));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callback = pendingCallback;
        pendingCallback = null;
        int type = getIntent().getIntExtra(EXTRA_TYPE, PICKER_IMAGE_VIDEO);
        maxImages = getIntent().getIntExtra(EXTRA_MAX_IMAGES, 9);
        maxVideos = getIntent().getIntExtra(EXTRA_MAX_VIDEOS, 9);
        if (type != PICKER_VIDEO) {
            load(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, Integer.MAX_VALUE);
        }
        if (type != PICKER_IMAGE) {
            load(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
                    getIntent().getIntExtra(EXTRA_MAX_DURATION, Integer.MAX_VALUE));
        }

        List<String> names = new ArrayList<>();
        for (Media media : medias) {
            names.add(new File(media.path).getName());
        }
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            int kind = medias.get(position).type;
            if (list.isItemChecked(position) && picked(kind).size() > (kind == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? maxVideos : maxImages)) {
                list.setItemChecked(position, false);
                Toast.makeText(this, R.string.picker_limit, Toast.LENGTH_SHORT).show();
            }
        });
        Button done = new Button(this);
        done.setText(R.string.picker_done);
        done.setOnClickListener(v -> deliver(picked(0)));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                deliver(new ArrayList<>());
            }
        });
    }

    private void load(Uri collection, int type, int maxDuration) {
        boolean video = type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        String[] projection = video
                ? new String[]{MediaStore.MediaColumns.DATA, MediaStore.Video.VideoColumns.DURATION}
                : new String[]{MediaStore.MediaColumns.DATA};
        try (Cursor cursor = getContentResolver().query(collection, projection, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                int duration = video ? cursor.getInt(1) : 0;
                if (!cursor.isNull(0) && duration <= maxDuration) {
                    medias.add(new Media(cursor.getString(0), type, duration));
                }
            }
        }
    }

    /** The checked items of one media type, or of all types for 0. */
    private List<Media> picked(int type) {
        List<Media> picked = new ArrayList<>();
        for (int i = 0; i < medias.size(); i++) {
            if (list.isItemChecked(i) && (type == 0 || medias.get(i).type == type)) {
                picked.add(medias.get(i));
            }
        }
        return picked;
    }

    private void deliver(List<Media> picked) {
        if (callback != null) {
            callback.onMediaSelected(picked);
            callback = null;
        }
        finish();
    }
}
