/*
 * Draws one of a fixed set of stroked line icons, chosen by the kind string given at construction,
 * in a 24-unit square that onDraw centres and scales to fit the view. The heart outline is built
 * once in the constructor, while every other shape is drawn each frame from literal coordinates
 * through two helpers that share one Paint and one reusable Path. A kind not matched by any case
 * falls through to a closed triangle outline.
 */
package com.welnodor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Simple stroked vector icons drawn on a 24x24 grid and scaled to the view. */
public final class NeonIcon extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Path heart = new Path();
    private final String kind;
    private final int color;

    /**
     * Without arguments the view shows the "tv" shape in the same cyan used for focus strokes
     * elsewhere.
     */
    public NeonIcon(Context context) { this(context, "tv", 0xff3fceff); }

    public NeonIcon(Context context, String kind, int color) {
        super(context);
        this.kind = kind;
        this.color = color;
        // The icon is treated as decoration, so accessibility services skip it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        heart.moveTo(12, 21); heart.cubicTo(-8, 8, 6, -3, 12, 6); heart.cubicTo(18,-3,32,8,12,21);
    }
    private void line(Canvas c, float x1, float y1, float x2, float y2) { c.drawLine(x1,y1,x2,y2,paint); }
    /**
     * Takes flat x,y pairs: the first pair starts the shape and each later pair adds a straight
     * segment; the shared Path is reset first so strokes from earlier calls are not drawn again.
     */
    private void path(Canvas c, float... xy) { path.reset(); path.moveTo(xy[0],xy[1]); for(int i=2;i<xy.length;i+=2) path.lineTo(xy[i],xy[i+1]); c.drawPath(path,paint); }

    @Override protected void onDraw(Canvas c) {
        // The scale fits the 24-unit grid to the shorter side, and the offsets centre it: a 120x48
        // view gives s=2, a 48x48 drawing, dx=36 and dy=0, and the 1.7-unit stroke becomes 3.4 px.
        super.onDraw(c); c.save(); float s = Math.min(getWidth(), getHeight()) / 24f;
        float dx=(getWidth()-24*s)/2, dy=(getHeight()-24*s)/2; c.translate(dx,dy); c.scale(s,s);
        paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.7f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        switch(kind){
            case "search": c.drawCircle(10,10,6,paint); line(c,15,15,21,21); break;
            case "home": path(c,2,11,12,2,22,11); path(c,5,9,5,22,10,22,10,15,14,15,14,22,19,22,19,9); break;
            case "tv": c.drawRoundRect(3,5,21,18,2,2,paint); path(c,8,2,12,5,16,2); line(c,8,22,16,22); break;
            case "series": c.drawRoundRect(3,8,21,21,2,2,paint); line(c,5,4,19,4); line(c,8,1,16,1); break;
            case "film": c.drawRoundRect(3,4,21,21,2,2,paint); line(c,3,10,21,10); line(c,7,4,10,10); line(c,14,4,17,10); break;
            case "calendar": c.drawRoundRect(3,5,21,22,2,2,paint); line(c,3,10,21,10); line(c,7,2,7,7); line(c,17,2,17,7); break;
            case "heart": c.drawPath(heart,paint); break;
            case "settings": line(c,3,5,21,5); line(c,3,12,21,12); line(c,3,19,21,19); c.drawCircle(8,5,2,paint); c.drawCircle(16,12,2,paint); c.drawCircle(9,19,2,paint); break;
            case "plus": line(c,12,4,12,20); line(c,4,12,20,12); break;
            case "user": c.drawCircle(12,7,4,paint); c.drawArc(4,14,20,28,180,180,false,paint); break;
            default: path(c,8,4,20,12,8,20,8,4); break;
        }
        // Undoes the translate and scale so later drawing on this canvas uses plain view
        // coordinates again.
        c.restore();
    }
}
