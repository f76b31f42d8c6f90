/*
 * Turns styled text into one bitmap per wrapped line, drawn with a DejaVu Sans font loaded from
 * the app assets. createRenderer must run before getRenderer, which otherwise returns null; it
 * builds the shared instance only once but refreshes its density scale on each call.
 */
package com.evrivo.almawrid.arabic_english;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

/**
 * Phonetic text renderer
 */

public class PhoneticRenderer {

    float scale;
    private static PhoneticRenderer renderer;
    private Typeface font;

    public static void createRenderer(Context context) {
        if (renderer == null)
            renderer = new PhoneticRenderer(Typeface.createFromAsset(context.getAssets(),
                "fonts/DejaVuSans.ttf"));

        // Runs on every call, so a later context's density replaces the earlier scale even when
        // the renderer already exists.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        renderer.scale = metrics.density;
    }

    public float getScale() {
        return scale;
    }

    private PhoneticRenderer(final Typeface typeface) {
        font = typeface;
    }

    public static PhoneticRenderer getRenderer() {
        return renderer;
    }

    /**
     * Renders a spannable text accordingly with underline and wrapping of long lines and gets
     * each
     * line as not-connected bitmap of needed height and width.
     */
    public List<Bitmap> renderText(Spannable text, float size, int width) {

        UnderlineSpan[] uspans = text.getSpans(0, text.length(), UnderlineSpan.class);
        int flags = TextPaint.ANTI_ALIAS_FLAG | TextPaint.DEV_KERN_TEXT_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG;

        // A single UnderlineSpan anywhere turns on the paint-wide underline flag, so all of the
        // text is drawn underlined.
        if (uspans != null && uspans.length > 0)
            flags |= TextPaint.UNDERLINE_TEXT_FLAG;

        TextPaint paint = new TextPaint(flags);
        paint.setTypeface(font);
        paint.setTextSize(size);

        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,
            false);

        List<Bitmap> lines = new ArrayList<Bitmap>();

        int w = layout.getWidth();
        int h = layout.getHeight();

        // A layout with no width or height yields an empty list.
        if (w > 0 && h > 0) {
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            layout.draw(canvas);

            int nlines = layout.getLineCount();

            for (int i = 0; i < nlines; i++) {
                Rect rect = new Rect();
                layout.getLineBounds(i, rect);

                // Each line is cut from the full bitmap: its width is the line's widest extent
                // rounded up, its height comes from the line bounds; lines with zero width or
                // height are skipped, so the list can be shorter than the line count.
                w = (int)Math.ceil(layout.getLineMax(i));
                h = rect.height();

                if (w > 0 && h > 0) {
                    Bitmap lineBmp = Bitmap.createBitmap(bmp, rect.left, rect.top, w, h);
                    lines.add(lineBmp);
                }
            }
            // The full-text bitmap is freed once every line bitmap has been cut from it.
            bmp.recycle();
        }
        return lines;
    }
}
