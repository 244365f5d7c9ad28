/*
 * Plays full-screen frame animations whose bitmaps are loaded from DefinitionStore by name. play
 * loads the frame set for a state and starts it. State 0 loops one of four 25-frame variants
 * chosen at random; state 2 plays a 20-frame intro, and then a timer swaps in a 10-frame loop.
 * Views are built and changed on the UI thread through DisplayScreen.runOnUiThreadAndWait, so each
 * call blocks until that step is done, and old frame bitmaps are recycled whenever a new set is
 * loaded.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import waon.app.App;

public class FrameAnimation {
    private static final String[] variantNames = {"KDFE30","KDFE31","KDFE32","KDFE33"};
    /**
     * Each frame shows for 200 ms, so one variant cycle lasts 25 × 200 = 5000 ms.
     */
    private static int variantFrameCount = 25;

    private static final String[] introAndLoopNames = {"KDFE20","KDFE21"};
    private static int introFrameCount = 20;
    private static int loopFrameCount = 10;
    private static Random random = new Random();
    /**
     * Static, so it is shared by all instances; it holds the pending switch from intro to loop.
     */
    private static Timer loopTimer = null;
    /**
     * Set by loadAnimation; stopLoop and startAnimation read it to tell whether the loop timer
     * applies.
     */
    private int state;
    RelativeLayout container = null;
    ImageView imageView = null;
    AnimationDrawable currentAnim = null;
    AnimationDrawable loopAnim = null;

    public FrameAnimation() {
        DisplayScreen.runOnUiThreadAndWait(new Runnable() {
            @Override
            public void run() {
                container = new RelativeLayout(App.getContext());
                container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The container is created once and reused; each load only swaps the ImageView
                // inside it.
                container.setBackgroundColor(Color.rgb(0x7c, 0xce, 0xf5));
            }
        });
    }

    /**
     * Stops the animation first, so no frame is drawn after its bitmap is recycled; a null
     * animation is ignored.
     */
    private void recycleFrames(AnimationDrawable anim) {
        if (anim != null) {
            if (anim.isRunning()) {
                anim.stop();
            }
            for (int i = 0; i < anim.getNumberOfFrames(); i++) {
                Bitmap bitmap = ((BitmapDrawable) anim.getFrame(i)).getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    private void loadAnimation(int state) {
        // A pending switch to the loop is cancelled, and the old view leaves the container before
        // its frames are recycled, so neither touches the new animation or draws a recycled frame.
        stopLoop();
        this.state = state;
        if (imageView != null) {
            DisplayScreen.runOnUiThreadAndWait(new Runnable() {
                @Override
                public void run() {
                    container.removeView(imageView);
                }
            });
        }
        recycleFrames(currentAnim);
        currentAnim = new AnimationDrawable();
        if (state == 0) {
            // Picks one of the four name prefixes; each frame name adds a two-digit index from 00
            // to 24.
            int variant = random.nextInt(variantNames.length);
            for (int i = 0; i < variantFrameCount; i++) {
                String resName = String.format(variantNames[variant] + "%02d", i);
                currentAnim.addFrame(new BitmapDrawable(App.getContext().getResources(), DefinitionStore.loadBitmap(App.getContext(), resName)), 200);
            }
            currentAnim.setOneShot(false);
        } else if (state == 2) {
            for (int i = 0; i < introFrameCount; i++) {
                String resName = String.format(introAndLoopNames[0] + "%02d", i);
                currentAnim.addFrame(new BitmapDrawable(App.getContext().getResources(), DefinitionStore.loadBitmap(App.getContext(), resName)), 200);
            }
            // Loop frames from an earlier state-2 load are recycled before the new ones replace
            // them.
            recycleFrames(loopAnim);
            loopAnim = new AnimationDrawable();
            for (int i = 0; i < loopFrameCount; i++) {
                String resName = String.format(introAndLoopNames[1] + "%02d", i);
                loopAnim.addFrame(new BitmapDrawable(App.getContext().getResources(), DefinitionStore.loadBitmap(App.getContext(), resName)), 200);
            }
            loopAnim.setOneShot(false);
        }
        DisplayScreen.runOnUiThreadAndWait(new Runnable() {
            @Override
            public void run() {
                imageView = new ImageView(App.getContext());
                imageView.setBackground(currentAnim);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Scale to full screen width, keeping the first frame's aspect ratio
                int screenWidth = DisplayScreen.getScreenWidth();
                Bitmap firstBitmap = ((BitmapDrawable) currentAnim.getFrame(0)).getBitmap();
                // Multiplying before dividing keeps precision in integer math: a 480×640 frame on
                // a screen 1080 pixels wide gets a height of 640 × 1080 / 480 = 1440.
                int scaledHeight = firstBitmap.getHeight() * screenWidth / firstBitmap.getWidth();

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth, scaledHeight);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                container.addView(imageView, layoutParams);
            }
        });
    }

    public void stopLoop() {
        if (state == 2) {
            if (loopTimer != null) {
                loopTimer.cancel();
            }
            loopTimer = null;
        }
    }

    public void startAnimation() {
        DisplayScreen.runOnUiThreadAndWait(new Runnable() {
            @Override
            public void run() {
                // A running animation is left alone, so repeated calls neither reattach the
                // container nor start a second timer.
                if (!currentAnim.isRunning()) {
                    // The container replaces everything in the app's root layout.
                    App.getRootLayout().removeAllViews();
                    App.getRootLayout().addView(container);
                    currentAnim.start();
                    if (state == 2) {
                        // The timer is also kept in a local, so the task cancels its own timer
                        // even if loopTimer is replaced later.
                        final Timer timer = loopTimer = new Timer();
                        // Fires after (20 + 2) × 200 = 4400 ms, two frame times after the 20-frame
                        // intro would end. It then stops the intro and makes the loop the view's
                        // background.
                        loopTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                DisplayScreen.runOnUiThreadAndWait(new Runnable() {
                                    @Override
                                    public void run() {
                                        currentAnim.stop();
                                        imageView.setBackground(loopAnim);
                                        loopAnim.start();
                                    }
                                });
                                // The single task has run, so its thread ends.
                                timer.cancel();
                            }
                        }, (introFrameCount +2) * 200);
                    }
                }
            }
        });
    }

    /**
     * Loads and starts in one call; the previous animation's frames are freed during the load.
     */
    public void play(int state) {
        loadAnimation(state);
        startAnimation();
    }
}
