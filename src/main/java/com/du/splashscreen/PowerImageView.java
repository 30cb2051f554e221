/*
 * Image view that shows an asset as a still bitmap or, for a .gif path, as an animated Movie
 * scaled by setScale. The asset is opened and decoded on each measure pass, so setPath and
 * setScale must come before measuring.
 */
package com.du.splashscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.daldato.library.dxbase.IoUtils;

import java.io.IOException;
import java.io.InputStream;

public class PowerImageView extends ImageView {

    private final String TAG = "PowerImageView";
    private float scaleX = 1;
    private float scaleY = 1;

    private Movie movie;
    private long startTime;
    private int gifHeight;
    private int gifWidth;
    private String assetPath = "xiaoxiong_white_port.png";
    private Bitmap bitmap;

    public PowerImageView(Context context) {
        super(context);
    }

    public PowerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void setScale(float xScale, float yScale) {
        scaleX = xScale;
        scaleY = yScale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            super.onDraw(canvas);
        } else {
            // Scaling first makes the frame fill the size set in onMeasure.
            canvas.scale(scaleX, scaleY);
            long now = SystemClock.uptimeMillis();
            if (startTime == 0) {
                startTime = now;
            }
            // The frame is picked by elapsed time modulo duration, with 0 replaced by 1000 ms to
            // avoid division by zero. Example: duration 800 and 1900 ms elapsed give frame time
            // 300, then startTime resets so the next draw starts again at 0.
            int duration = movie.duration();
            if (duration == 0) {
                duration = 1000;
            }
            int relTime = (int) ((now - startTime) % duration);
            movie.setTime(relTime);
            movie.draw(canvas, 0, 0);
            if ((now - startTime) >= duration) {
                startTime = 0;
            }
            // Asking for a redraw on every draw keeps the animation running.
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        InputStream inputStream = null;
        try {
            inputStream = getContext().getAssets().open(assetPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The extension is the text after the last dot; anything but exactly "gif" takes the
        // bitmap path.
        String end = assetPath.substring(assetPath.lastIndexOf(".") + 1);
        if (end.equals("gif")) {
            movie = Movie.decodeStream(inputStream);
            if (movie != null) {
                gifHeight = movie.height();
                gifWidth = movie.width();
                setMeasuredDimension((int) (gifWidth * scaleX), (int) (gifHeight * scaleY));
            }
        } else {
            bitmap = BitmapFactory.decodeStream(inputStream);
            setImageBitmap(bitmap);
        }
        IoUtils.closeQuietly(inputStream);
    }

    protected void setPath(String assetPath) {
        this.assetPath = assetPath;
    }

}
