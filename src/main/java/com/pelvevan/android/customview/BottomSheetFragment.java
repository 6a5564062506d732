package com.pelvevan.android.customview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevan.android.R;

/**
 * Bottom sheet for picking the media of a new post: a photo or a video from the gallery. The pick
 * is started from the target fragment with request code 4321, so the result (a media URI holding
 * "image" or "video") arrives in that fragment's onActivityResult.
 */
public class BottomSheetFragment extends BottomSheetDialogFragment {

    private static final String ARG_TITLE = "title";
    private static final int REQUEST_PICK_MEDIA = 4321;

    /**
     * The target's preview of the picked media; the target fills it from the result.
     */
    private ImageView mTargetImageView;

    public static BottomSheetFragment newInstance(String title) {
        BottomSheetFragment fragment = new BottomSheetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    // The target is kept as the framework's target fragment, so a sheet recreated after a rotation
    // still has it.
    public void setTarget(Fragment fragment, ImageView imageView) {
        setTargetFragment(fragment, REQUEST_PICK_MEDIA);
        mTargetImageView = imageView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_media_picker, container, false);
        ((TextView) view.findViewById(R.id.tv_bottom_sheet_media_title)).setText(getArguments().getString(ARG_TITLE));
        view.findViewById(R.id.btn_bottom_sheet_media_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            }
        });
        view.findViewById(R.id.btn_bottom_sheet_media_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
            }
        });
        return view;
    }

    private void pick(Uri contentUri, String type) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(contentUri, type);
        getTargetFragment().startActivityForResult(intent, REQUEST_PICK_MEDIA);
        dismiss();
    }
}
