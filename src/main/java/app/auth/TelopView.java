package app.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/**
 * A one-line text view whose text runs across from right to left and then starts again.
 * startScroll may be called from any thread; the scrolling itself runs on the main thread.
 */
public class TelopView extends TextView {
    /** Pixels moved per frame at a speed rate of 100 percent. */
    private static final float BASE_STEP = 2f;
    private static final int FRAME_MS = 30;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile int speedRate = 100;
    private float offset;

    private final Runnable step = new Runnable() {
        public void run() {
            offset += BASE_STEP * speedRate / 100f;
            // Once the text has left on the left, it comes in again from the right edge.
            if (offset > getPaint().measureText(getText().toString())) {
                offset = -getWidth();
            }
            scrollTo((int) offset, 0);
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public TelopView(Context context) {
        super(context);
        setSingleLine(true);
        setHorizontallyScrolling(true);
    }

    public void setSpeedRate(int percent) {
        speedRate = percent;
    }

    public void startScroll() {
        handler.post(new Runnable() {
            public void run() {
                handler.removeCallbacks(step);
                offset = -getWidth();
                scrollTo((int) offset, 0);
                handler.post(step);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(step);
        super.onDetachedFromWindow();
    }
}
