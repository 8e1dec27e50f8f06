package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One page of ViewPagerActivity: shows the image file at "path".
 */
public class ImagePreviewFragment extends Fragment {

    public ImagePreviewFragment() {
    }

    public ImagePreviewFragment(String path) {
        Bundle args = new Bundle();
        args.putString("path", path);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_preview_fragment, container, false);
        ImageView image = (ImageView) view.findViewById(R.id.preview_image);
        image.setImageBitmap(DocumentStore.getInstance(getActivity()).decodeSampledBitmap(getArguments().getString("path")));
        return view;
    }
}
