/*
 * A RelativeLayout with no behaviour of its own: each of the three constructors only passes its
 * arguments to the matching RelativeLayout constructor, so the class can be built from code or
 * inflated from layout XML.
 */
package tw.com.ralvavel.its.android.eventlite.myself;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ResizeRelativeLayout extends RelativeLayout {

    public ResizeRelativeLayout(Context context) {
        super(context);
    }

    public ResizeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
