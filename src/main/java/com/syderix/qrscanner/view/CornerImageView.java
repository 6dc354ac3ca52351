/*
 * An ImageView with only the two-argument constructor, which inflation from an XML layout uses.
 */
package com.syderix.qrscanner.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CornerImageView extends ImageView {

    public CornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
