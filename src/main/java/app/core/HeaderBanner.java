/*
 * Builds a full-width banner from the KDFE0014 image, which its fourth character places in
 * definition file 6, and shows it centred on a light blue full-screen background. The constructor
 * loads the bitmap on the calling thread, then builds the container and image view inside a
 * runnable handed to DisplayScreen.runOnUiThreadAndWait. show later wraps that same container in a
 * new layout and replaces everything in the app's root layout with it, so it relies on the
 * constructor's runnable having run.
 */
package app.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import waon.app.App;

public class HeaderBanner {
    private static final ViewGroup.LayoutParams fillParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private LinearLayout container;

    public HeaderBanner() {
        final Bitmap banner = DefinitionStore.loadBitmap(App.getContext(), "KDFE0014");

        DisplayScreen.runOnUiThreadAndWait(new Runnable() {
            @Override
            public void run() {
                container = new LinearLayout(App.getContext());
                container.setLayoutParams(new RelativeLayout.LayoutParams(HeaderBanner.fillParams));
                container.setOrientation(LinearLayout.VERTICAL);
                container.setGravity(Gravity.CENTER);

                ImageView view = new ImageView(App.getContext());
                view.setImageBitmap(banner);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Full screen width, height kept in the bitmap's aspect ratio
                int screenWidth = DisplayScreen.getScreenWidth();
                // Multiplying before dividing keeps precision in integer math: e.g. a 480 by 120
                // bitmap on a 1080-pixel screen gets height 120*1080/480 = 270.
                int bannerHeight = banner.getHeight() * screenWidth / banner.getWidth();
                container.addView(view, new LinearLayout.LayoutParams(screenWidth, bannerHeight));
            }
        });
    }

    public void show() {
        // Serialises show calls on one banner, so that two calls don't move the container at once.
        synchronized (this) {
            DisplayScreen.runOnUiThreadAndWait(new Runnable() {
                @Override
                public void run() {
                    ((Activity) App.getContext()).getWindow().setSoftInputMode(35);

                    RelativeLayout layout = new RelativeLayout(App.getContext());
                    layout.setLayoutParams(new ViewGroup.LayoutParams(HeaderBanner.fillParams));
                    layout.setBackgroundColor(Color.rgb(124, 206, 245));
                    // A second show moves the container out of the layout of the first.
                    if (container.getParent() != null)
                        ((ViewGroup) container.getParent()).removeView(container);
                    layout.addView(container);

                    App.getRootLayout().removeAllViews();
                    App.getRootLayout().addView(layout);
                }
            });
        }
    }
}
