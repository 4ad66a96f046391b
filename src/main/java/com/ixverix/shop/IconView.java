/*
 * Draws one of nine line icons, chosen by a fixed kind string, as rounded strokes on a 24-unit
 * square grid scaled to fit the view. onDraw centres the largest square inside the padding and
 * scales it so grid units map to pixels. Straight segments collect in one Path that is stroked at
 * the end, while circles, arcs and rounded rectangles are drawn directly. tint changes the stroke
 * colour and redraws.
 */
package com.ixverix.shop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class IconView extends View {
    private final String kind;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = MainActivity.MUTED;

    /**
     * Excluded from accessibility, so screen readers skip the icon.
     */
    IconView(Context context, String kind) { super(context); this.kind = kind; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
    void tint(int next) { color = next; invalidate(); }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); canvas.save();
        float width = getWidth() - getPaddingLeft() - getPaddingRight(), height = getHeight() - getPaddingTop() - getPaddingBottom();
        // For example, a 48×32 view with no padding gives a size of 32, shifts right by 8 to
        // centre, and scales by 32/24 ≈ 1.33, so the 1.65-unit stroke is about 2.2 px wide.
        float size = Math.min(width, height); canvas.translate(getPaddingLeft() + (width - size) / 2f, getPaddingTop() + (height - size) / 2f); canvas.scale(size / 24f, size / 24f);
        paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.65f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        Path path = new Path();
        // An unknown kind matches no case, and its empty path draws nothing.
        switch (kind) {
            case "shop": path.moveTo(3,9); path.lineTo(5,3); path.lineTo(19,3); path.lineTo(21,9); path.close(); path.moveTo(5,10); path.lineTo(5,21); path.lineTo(19,21); path.lineTo(19,10); path.moveTo(9,21); path.lineTo(9,14); path.lineTo(15,14); path.lineTo(15,21); break;
            case "orders": canvas.drawRoundRect(5,4,19,22,2,2,paint); canvas.drawRoundRect(8,2,16,6,1,1,paint); path.moveTo(8,11); path.lineTo(16,11); path.moveTo(8,15); path.lineTo(16,15); path.moveTo(8,19); path.lineTo(13,19); break;
            case "cart": path.moveTo(2,3); path.lineTo(5,3); path.lineTo(8,17); path.lineTo(19,17); path.lineTo(22,7); path.lineTo(6,7); canvas.drawCircle(9,21,1,paint); canvas.drawCircle(18,21,1,paint); break;
            // Only the top half of this oval is stroked (start 180°, sweep 180°). It spans y 14 to
            // 21.5, so the shoulders stay inside the grid.
            case "account": canvas.drawCircle(12,7,4,paint); canvas.drawArc(4,14,20,29,180,180,false,paint); break;
            case "home": path.moveTo(3,10); path.lineTo(12,3); path.lineTo(21,10); path.moveTo(5,9); path.lineTo(5,21); path.lineTo(10,21); path.lineTo(10,14); path.lineTo(14,14); path.lineTo(14,21); path.lineTo(19,21); path.lineTo(19,9); break;
            // Three dots on the centre line at y 5, 12 and 19.
            case "menu": for (int i=0;i<3;i++) canvas.drawCircle(12,5+i*7,.8f,paint); break;
            case "bell": path.moveTo(4,18); path.lineTo(7,14); path.lineTo(7,9); canvas.drawArc(7,4,17,14,180,180,false,paint); path.moveTo(17,9); path.lineTo(17,14); path.lineTo(20,18); path.lineTo(4,18); path.moveTo(10,21); path.lineTo(14,21); break;
            case "search": canvas.drawCircle(10,10,6,paint); path.moveTo(15,15); path.lineTo(21,21); break;
            case "back": path.moveTo(15,4); path.lineTo(7,12); path.lineTo(15,20); break;
        }
        canvas.drawPath(path, paint); canvas.restore();
    }
}
