/*
 * Loads a font file from the app's assets and writes it by reflection into the Typeface static
 * field with the given name. The replaced default then holds for the rest of the process.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Swaps one of Typeface's static defaults (DEFAULT, MONOSPACE, SERIF, ...) for a font from the
 * assets, so every view that falls back to that default uses it.
 */
public class ReplaceFont {

    public static void replaceDefaultFont(Context context, String nameOfFontBeingReplaced, String nameOfFontInAsset) {
        // createFromAsset runs outside the try below, so a missing asset throws to the caller.
        Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), nameOfFontInAsset);
        replaceFont(nameOfFontBeingReplaced, customFontTypeface);
    }

    /**
     * A field that does not exist or cannot be written is only printed; the default stays as it
     * was.
     */
    private static void replaceFont(String nameOfFontBeingReplaced, Typeface customFontTypeface) {
        try {
            Field myField = Typeface.class.getDeclaredField(nameOfFontBeingReplaced);
            myField.setAccessible(true);
            // The field is static, so null stands in for the instance.
            myField.set(null, customFontTypeface);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
