/*
 * A text view that applies the Ara Hamah font asset in each of its three constructors, so
 * instances built in code or inflated from layout XML, with or without a style, all draw with it;
 * onDraw only delegates to the superclass.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class FontHamahTextView extends AppCompatTextView {
    public FontHamahTextView(Context context) {
        super(context);
        // createFromAsset throws when the asset path is not found, so this file must exist under
        // the assets fonts folder.
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Ara Hamah 1982.ttf"));
    }

    public FontHamahTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Ara Hamah 1982.ttf"));
    }

    public FontHamahTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Ara Hamah 1982.ttf"));
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
