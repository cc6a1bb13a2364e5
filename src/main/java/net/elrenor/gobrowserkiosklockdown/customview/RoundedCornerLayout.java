package net.elrenor.gobrowserkiosklockdown.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

/**
 * FrameLayout whose drawn output is clipped to rounded corners with a fixed radius of 40dp.
 */
public class RoundedCornerLayout extends FrameLayout {

    private float cornerRadius;
    private Bitmap cornerMask;
    private Paint contentPaint;
    private Paint maskPaint;

    public RoundedCornerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * The mask is opaque everywhere except inside the rounded rect, which is cleared. Drawn with
     * CLEAR, it therefore erases only the corner areas outside the rounded shape.
     */
    private Bitmap createMask(int width, int height) {
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(mask);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(0, 0, width, height, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadius,cornerRadius, paint);

        return mask;
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // 40dp converted to pixels, e.g. 40 * 2.0 density = 80px.
        cornerRadius=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
        contentPaint=new Paint(Paint.ANTI_ALIAS_FLAG);

        maskPaint=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        //draw() is overridden, so drawing must stay enabled
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        //first we draw the content to the ContentBuffer bitmap
        Bitmap contentBuffer = Bitmap.createBitmap(canvas.getWidth(),canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas contentCanvas = new Canvas(contentBuffer);
        //let's draw the super, the usual drawing stuff
        super.draw(contentCanvas);
        //if the bitmap for mask is not yet created or the size changed, let's create it
        if(cornerMask == null || cornerMask.getWidth() != canvas.getWidth() || cornerMask.getHeight() != canvas.getHeight()){
            cornerMask = createMask(canvas.getWidth(),canvas.getHeight());
        }
        //cut the corners out of the content using the mask
        contentCanvas.drawBitmap(cornerMask,0,0,maskPaint);
        //draw the final result to the canvas
        canvas.drawBitmap(contentBuffer,0,0,contentPaint);
    }
}
