/*
 * A ProgressBar that also draws a percentage label on a bubble bitmap that moves along the bar.
 * setProgress turns the raw progress into a whole percentage and its text before handing the value
 * to the base class. onDraw then places the bitmap and text at a horizontal offset in proportion
 * to that percentage. Each constructor prepares the paint and bitmap through initText.
 */
package com.dralatro.studydownloadmanager.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.dralatro.studydownloadmanager.R;
import com.dralatro.utils.LogHelper;

public class MyProgress extends ProgressBar {
    String text;
    Paint mPaint;
    Bitmap valueBg;
    int value;

    public MyProgress(Context context) {
        super(context);
        LogHelper.d("myprogress", "1");
        initText();
    }

    public MyProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LogHelper.d("myprogress", "2");
        initText();
    }

    public MyProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogHelper.d("myprogress", "3");
        initText();
    }

    @Override
    public synchronized void setProgress(int progress) {
        setText(progress);
        super.setProgress(progress);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bubble's left edge moves across the canvas width minus 70 px.
        int startX = canvas.getWidth() - 70;
        Rect rect = new Rect();
        mPaint.getTextBounds(text, 0, text.length(), rect);
        int y = 41;

        // The value bubble follows the progress; the text is centred on it
        int x = this.value * startX / 100;
        int textX = x + (valueBg.getWidth() - rect.width()) / 2;
        // For example, width 470 gives startX 400, and 50% puts x at 200. The bitmap and text are
        // both shifted 23 px further right.
        canvas.drawBitmap(valueBg, x + 23, 18, mPaint);
        canvas.drawText(this.text, textX + 23, y, mPaint);

    }

    private void initText() {
        value = 0;
        mPaint = new Paint();
        mPaint.setColor(0xffffffff);
        mPaint.setTextSize(15);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        valueBg = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.downloadvalue);
    }

    private void setText(int progress) {
        // Multiplying before dividing keeps integer precision: progress 37 of max 200 gives
        // 3700/200 = 18, shown as "18%".
        value = (progress * 100) / this.getMax();
        this.text = value + "%";
    }

}
