/*
 * Gives activity subclasses one init step that stores the context, builds a ResourceHelper on it
 * and sets the given layout; both fields stay null until init runs.
 */
package com.weltavex.mobileviewb2b;

import android.app.Activity;
import android.content.Context;

import com.weltavex.helper.ResourceHelper;

/**
 * Base of the app's activities: sets the layout and prepares the context and resource helper
 */
public class BaseActivity extends Activity {
    protected Context _ctx;
    protected ResourceHelper _res;

    protected void init(Context context, int layout) {
        this._ctx = context;
        this._res = new ResourceHelper(context);
        this.setContentView(layout);
    }
}
