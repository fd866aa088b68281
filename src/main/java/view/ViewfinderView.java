package view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The frame drawn over the magnifier's preview. skinId (setting 4, chosen in Menushow): 1 a white
 * frame, 2 a yellow frame, anything else green corner marks.
 */
public final class ViewfinderView extends View {
    public static int skinId;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The frame keeps a tenth of the width free on each side and sits in the middle
        int left = width / 10;
        int right = width - left;
        int top = (height - (right - left)) / 2;
        int bottom = top + right - left;
        paint.setStrokeWidth(width / 90 + 2);
        if (skinId == 1 || skinId == 2) {
            paint.setColor(skinId == 1 ? Color.WHITE : Color.YELLOW);
            canvas.drawRect(left, top, right, bottom, paint);
        } else {
            int len = width / 12;
            paint.setColor(Color.GREEN);
            canvas.drawLine(left, top, left + len, top, paint);
            canvas.drawLine(left, top, left, top + len, paint);
            canvas.drawLine(right, top, right - len, top, paint);
            canvas.drawLine(right, top, right, top + len, paint);
            canvas.drawLine(left, bottom, left + len, bottom, paint);
            canvas.drawLine(left, bottom, left, bottom - len, paint);
            canvas.drawLine(right, bottom, right - len, bottom, paint);
            canvas.drawLine(right, bottom, right, bottom - len, paint);
        }
    }
}
