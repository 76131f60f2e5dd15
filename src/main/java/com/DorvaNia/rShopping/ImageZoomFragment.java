/*
 * Shows one image file in a full dialog titled with a shop name. newInstance stores the file's
 * absolute path and the name in the arguments bundle; onCreateView reads both and finds the
 * zoomable view; onStart loads the file into it. Loading waits for onStart, so onCreateView must
 * have set zoomImage and imagePath by then.
 */
package com.DorvaNia.rShopping;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

public class ImageZoomFragment extends BaseFragment {
    private static final String DIZ_ARG_PATH = "DIZ_ARG_PATH";

    private String imagePath;
    private ZoomDragImage zoomImage;

    static private final String DIZ_ARG_NAME = "DIZ_ARG_NAME";

    /**
     * Android recreates fragments through a public no-argument constructor, so all input travels
     * in the arguments bundle, not in fields.
     */
    @SuppressWarnings("WeakerAccess")
    public ImageZoomFragment(){
        super();
    }

    /**
     * img must be non-null, since its absolute path is read at once; a Bundle holds the path as a
     * plain string.
     */
    static ImageZoomFragment newInstance(final File img, final String shopName){
        ImageZoomFragment fragment = new ImageZoomFragment();
        Bundle args = new Bundle();
        args.putString(DIZ_ARG_PATH, img.getAbsolutePath());
        args.putString(DIZ_ARG_NAME, shopName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireArguments throws if no bundle was set, so this fragment has to be created through
        // newInstance.
        final Bundle args = requireArguments();
        final View rval = inflateDialogFull(inflater, container, R.layout.image_zoom,
                true, args.getString(DIZ_ARG_NAME), null, true);
        showCancelToast = false;
        zoomImage = rval.findViewById(R.id.zoom_image);
        imagePath = args.getString(DIZ_ARG_PATH);
        return rval;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new File is built from the saved path each time the fragment starts, so the image is
        // reloaded on every start.
        zoomImage.loadImage(new File(imagePath));
    }
}
