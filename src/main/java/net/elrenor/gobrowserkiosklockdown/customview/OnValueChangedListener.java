package net.elrenor.gobrowserkiosklockdown.customview;

/**
 * A callback that notifies clients when the value has been changed.
 */
public interface OnValueChangedListener {

    /**
     * Called when the value has been changed.
     *
     * @param oldValue The old value.
     * @param newValue The new value.
     */
    void onValueChanged(int oldValue, int newValue);
}
