package com.lanmeza.moh_elwaer.gpay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that loads its typeface in every constructor, as FontHamahTextView does, but from
 * the asset path the font_type string resource names, so changing that resource changes the font
 * for every instance.
 */
public class FontTextView extends AppCompatTextView {
    public FontTextView(Context context) {
        super(context);
        setTypeface(Typeface.createFromAsset(context.getAssets(),
                context.getString(R.string.font_type)));
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(),
                context.getString(R.string.font_type)));
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(Typeface.createFromAsset(context.getAssets(),
                context.getString(R.string.font_type)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
