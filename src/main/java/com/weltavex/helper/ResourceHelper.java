/*
 * Wraps one Context to read app resources by id: strings, string arrays, colors, drawables, the
 * content view and a font. Every getter reads through the context passed to the constructor.
 */
package com.weltavex.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.weltavex.mnctravel.R;

/**
 * Helper class to Get Application Resource include String, Array and Color
 * Please Open class reference for Get The Resource
 *
 */
public class ResourceHelper {
    private Context context;

    public ResourceHelper(Context context) {
        this.context = context;
    }

    public Typeface getFont() {
        // The font file name is itself a string resource, app_font, and is looked up in the app's
        // assets.
        return Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.app_font));
    }

    public View getViewParent() {
        // The cast throws ClassCastException unless the helper was built with an Activity.
        return ((Activity) this.context).findViewById(android.R.id.content);
    }

    public String getString(int Target) {
        return this.context.getResources().getString(Target);
    }

    public String[] getArrayString(int Target) {
        return this.context.getResources().getStringArray(Target);
    }

    public int getColor(int Target) {
        return ContextCompat.getColor(this.context, Target);
    }

    public Drawable getDrawable(int Target) {
        return ContextCompat.getDrawable(this.context, Target);
    }
}
