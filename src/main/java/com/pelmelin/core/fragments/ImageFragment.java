/*
 * Shows a single bitmap full screen in a zoomable view and returns to a given fragment when
 * tapped. The static show method stores the screen name, bitmap and back-fragment class in static
 * fields, then asks the BaseActivity to navigate here. initViews reads the bitmap back from those
 * fields, so show must run before the view is built. Tapping the image calls backTo with the
 * stored class, and onDestroy clears all three fields.
 */
package com.pelmelin.core.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelmelin.core.R;
import com.pelmelin.core.activities.BaseActivity;
import com.pelmelin.core.components.TouchImageView;
import com.pelmelin.core.utils.LogUtils;

@Keep
public class ImageFragment extends BaseFragment {
    public static final String TRANSITION_NAME_IMAGE = "transition_name_image";

    /**
     * Static fields carry the data from show to the fragment instance, since nextTo receives no
     * arguments; only one pending image can be held at a time.
     */
    private static String SCREEN;
    private static Bitmap BITMAP;
    private static Class<? extends Fragment> BACK_FRAGMENT_CLASS;

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.readid_fragment_image, container, false);
        initViews(view, 0);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing on destroy releases the bitmap and the stored class.
        SCREEN = null;
        BITMAP = null;
        BACK_FRAGMENT_CLASS = null;
    }

    @NonNull
    @Override
    protected String getScreenName() {
        return SCREEN;
    }

    @Override
    protected void initViews(@NonNull View view, int buttonText) {
        super.initViews(view, buttonText);

        final TouchImageView tivImage = view.findViewById(R.id.tivImage);

        // With no bitmap handed over, the image is hidden and the fragment pops itself off the
        // back stack.
        if (BITMAP != null) {
            tivImage.setTransitionName(TRANSITION_NAME_IMAGE);
            // Zoom is capped at four times the fitted size.
            tivImage.setMaxZoom(4f);

            tivImage.setImageBitmap(BITMAP);

            tivImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backTo(getBackFragmentClass());
                }
            });

            tivImage.setVisibility(View.VISIBLE);
        } else {
            tivImage.setVisibility(View.GONE);
            LogUtils.d(getScreenName(), "initViews: BITMAP == null");
            close();
        }
    }

    @Nullable
    @Override
    public Class<? extends Fragment> getBackFragmentClass() {
        // Reading the back class also drops the bitmap reference; without a stored class the
        // fragment pops itself and returns null.
        BITMAP = null;
        if (BACK_FRAGMENT_CLASS != null) {
            return BACK_FRAGMENT_CLASS;
        }
        close();
        return null;
    }

    @UiThread
    public static void show(
            @Nullable Activity activity,
            @Nullable Bitmap bitmap,
            @Nullable View view,
            @NonNull String screen,
            @NonNull Class<? extends Fragment> backFragment) {
        // Does nothing unless the activity is a BaseActivity and both bitmap and view are present;
        // state is stored before navigating so initViews can find it.
        if (!(activity instanceof BaseActivity) || bitmap == null || view == null) return;
        SCREEN = screen;
        BITMAP = bitmap;
        BACK_FRAGMENT_CLASS = backFragment;

        ((BaseActivity)activity).nextTo(ImageFragment.class, null, view);
    }

    private void close() {
        final FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            // Removes the top back-stack entry, closing this screen when it is on top.
            fragmentManager.popBackStack();
        }
    }

    @Nullable
    @Override
    public Bundle getNextFragmentArguments() {
        // The screen only leads back, so no next fragment or arguments are given.
        return null;
    }

    @Nullable
    @Override
    public Class<? extends Fragment> getNextFragmentClass() {
        return null;
    }
}
