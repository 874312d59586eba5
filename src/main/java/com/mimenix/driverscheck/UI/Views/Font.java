/*
 * Maps an integer style code to one of nine Open Sans files under assets/fonts and loads it as a
 * Typeface.
 */
package com.mimenix.driverscheck.UI.Views;

import android.content.Context;
import android.graphics.Typeface;

public class Font {

    public static Typeface getFont(Context context, Integer fontStyle) {
        String fontName;
        // Switching on the Integer unboxes it, so a null fontStyle throws NullPointerException;
        // any code outside 1 to 8, including 0, picks regular.
        switch (fontStyle) {
            case 1:
                fontName = "bold";
                break;
            case 2:
                fontName = "bolditalic";
                break;
            case 3:
                fontName = "extrabolditalic";
                break;
            case 4:
                fontName = "italic";
                break;
            case 5:
                fontName = "light";
                break;
            case 6:
                fontName = "lightitalic";
                break;
            case 7:
                fontName = "semibold";
                break;
            case 8:
                fontName = "semibolditalic";
                break;
            default:
                fontName = "regular";
                break;
        }
        // For example, 7 builds fonts/opensans_semibold.ttf; each call reads the asset anew, and
        // createFromAsset fails if that file is absent.
        return Typeface.createFromAsset(context.getAssets(), "fonts/opensans_" + fontName + ".ttf");
    }
}
