/*
 * Shows the splash resource image as a centred square on a light blue full-screen background. The
 * constructor builds the container and image view inside a runnable handed to
 * DisplayScreen.runOnUiThreadAndWait. show then wraps that same container in a new layout and
 * replaces everything in the app's root layout with it, so it relies on the constructor's runnable
 * having run first.
 */
package app.core;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.auth.DimenResIds;
import waon.app.App;

public class SplashBanner {
    private static final ViewGroup.LayoutParams fillParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private LinearLayout container;

    public SplashBanner() {
        DisplayScreen.runOnUiThreadAndWait(new Runnable() {
            @Override
            public void run() {
                container = new LinearLayout(App.getContext());
                container.setLayoutParams(new RelativeLayout.LayoutParams(SplashBanner.fillParams));
                container.setOrientation(LinearLayout.VERTICAL);
                container.setGravity(Gravity.CENTER);

                ImageView view = new ImageView(App.getContext());
                view.setImageResource(DimenResIds.splash);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // The side is the screen width divided by 1.35, about 74 percent, truncated toward
                // zero; e.g. a 1080-pixel width gives roughly 800 pixels. CENTER_CROP then fills
                // the square without distorting the image.
                int size = (int) (DisplayScreen.getScreenWidth() / 1.35f);
                container.addView(view, new LinearLayout.LayoutParams(size, size));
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
                    layout.setLayoutParams(new ViewGroup.LayoutParams(SplashBanner.fillParams));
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
