/*
 * Has only the Context constructor, so it can be built in code but not inflated from XML.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.widget.TextView;

/**
 * The text view the automatic capture screen shows its watermark in.
 */
public class WatermarkTextView extends TextView {

    public WatermarkTextView(Context context) {
        super(context);
    }
}
