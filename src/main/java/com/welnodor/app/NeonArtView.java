/*
 * Draws a decorative card background in layers: a diagonal gradient, a radial glow, five outlined
 * shapes and a darkening bottom fade. onSizeChanged builds the clip path and shaders, and onDraw
 * reuses them, so drawing relies on a size change having happened first. Variant 1 draws
 * concentric circles; any other value draws rotated rounded rectangles. The view is hidden from
 * accessibility services.
 */
package com.welnodor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

public final class NeonArtView extends View {
    /**
     * A single Paint is reused for every layer, so each step resets style, alpha and shader before
     * drawing.
     */
    private final int variant; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path(); private Shader background, glow, shade;

    public NeonArtView(Context context) { this(context, 0); }

    public NeonArtView(Context context, int variant) {
        super(context); this.variant = variant;
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * The corner radius is 19dp converted to pixels. The clip is rebuilt even for a zero size, but
     * the shaders are rebuilt only for a positive size.
     */
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        clip.reset();
        float radius = 19 * getResources().getDisplayMetrics().density;
        clip.addRoundRect(0, 0, width, height, radius, radius, Path.Direction.CW);
        if (width <= 0 || height <= 0) return;
        background = new LinearGradient(0, 0, width, height,
                Color.rgb(19, 71, 111), Color.rgb(7, 16, 32), Shader.TileMode.CLAMP);
        // The glow is centred at 72% of the width and 30% of the height, with a radius of 60% of
        // the longer side. A 400×200 view gives centre (288, 60) and radius 240.
        glow = new RadialGradient(width * .72f, height * .3f, Math.max(width, height) * .6f,
                0x8854daff, 0x00309aff, Shader.TileMode.CLAMP);
        shade = new LinearGradient(0, 0, 0, height, 0x00050c18,
                0xee050c18, Shader.TileMode.CLAMP);
    }

    /**
     * Takes the full offered width but only an exact height. With any other height mode the view
     * measures 0 tall, so it needs a fixed height from its parent.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightSpec) : 0;
        setMeasuredDimension(width, height);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); float width = getWidth(), height = getHeight();
        // Clipping first keeps every layer inside the rounded corners.
        canvas.clipPath(clip);
        paint.setStyle(Paint.Style.FILL); paint.setAlpha(255); paint.setShader(background);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(glow);
        // Clearing the shader lets the outlines use the colour set per ring.
        canvas.drawRect(0, 0, width, height, paint); paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
        // save and restore limit the rotation to the outlines, so the final shade is drawn
        // unrotated.
        canvas.save();
        if (variant == 1) for (int i = 0; i < 5; i++) {
            // Alpha steps down 170, 142, 114, 86, 58 from the innermost shape outward.
            paint.setColor(Color.argb(170 - i * 28, 90, 216, 255));
            // Radii grow from 22% to 40% of the width.
            canvas.drawCircle(width * .52f, height * .4f, width * (.22f + i * .045f), paint);
        } else {
            // The rectangles are rotated −32° about a point right of centre. They reach past the
            // right edge, where the clip cuts them.
            canvas.rotate(-32, width * .82f, height * .48f);
            for (int i = 0; i < 5; i++) {
                paint.setColor(Color.argb(170 - i * 28, 90, 216, 255));
                // Each rectangle grows by 5.5% of the width on every side.
                float inset = i * width * .055f;
                canvas.drawRoundRect(width * .52f - inset, height * .08f - inset,
                        width * 1.04f + inset, height * .85f + inset, 18, 18, paint);
            }
        }
        canvas.restore();
        // Alpha is reset to full before the vertical fade is applied. The fade runs from
        // transparent at the top to nearly opaque at the bottom.
        paint.setStyle(Paint.Style.FILL); paint.setAlpha(255); paint.setShader(shade);
        canvas.drawRect(0, 0, width, height, paint); paint.setShader(null);
    }
}
