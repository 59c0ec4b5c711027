/*
 * The clear mark lives in the right compound drawable slot. init sizes it to the text size and
 * adds a watcher that shows it while the text is non-empty and removes it when the text is empty.
 * onTouchEvent treats a lift of the finger over that slot as a request to clear.
 */
package tw.com.ralvavel.its.android.eventlite.myself;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText that shows a clear mark at its end while it holds text; a tap on the mark empties it.
 */
public class ClearableEditText extends EditText {
    private Drawable clearMark;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        clearMark = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        int size = (int) getTextSize();
        // Bounds are needed because setCompoundDrawables, unlike its WithIntrinsicBounds variant,
        // draws with the drawable's own bounds. For 42px text the mark is 42 by 42.
        clearMark.setBounds(0, 0, size, size);
        showClearMark(length() > 0);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showClearMark(s.length() > 0);
            }
        });
    }

    private void showClearMark(boolean show) {
        Drawable[] d = getCompoundDrawables();
        // Keeps the left, top and bottom drawables the layout set and replaces only the right one.
        setCompoundDrawables(d[0], d[1], show ? clearMark : null, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP clears. With width 400, right padding 16 and a 48px mark, an up at x ≥
        // 336 empties the field; every other touch goes to the normal handling.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - clearMark.getBounds().width()) {
            // Emptying the text fires the watcher, which hides the mark again.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
