/*
 * A GridView that reports a touch-down on empty space, where no item lies under the finger, to an
 * optional listener before normal grid handling runs.
 */
package net.elrenor.gobrowserkiosklockdown.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class TouchyGridView extends GridView {
    private OnNoItemClickListener noItemListener;

    public TouchyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // INVALID_POSITION marks points outside every item, such as the blank area after the last
        // cell. Only ACTION_DOWN triggers the listener, so each gesture reports once.
        if (pointToPosition((int) ev.getX(), (int) ev.getY()) == INVALID_POSITION) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN && noItemListener != null) {
                noItemListener.onNoItemClick();
            }
        }
        // The event always continues to the grid, so item clicks and scrolling still work and the
        // listener cannot consume the event.
        return super.dispatchTouchEvent(ev);
    }

    public void setOnNoItemClickListener(OnNoItemClickListener noItemClickListener) {
        noItemListener = noItemClickListener;
    }

    public interface OnNoItemClickListener {
        void onNoItemClick();
    }
}
