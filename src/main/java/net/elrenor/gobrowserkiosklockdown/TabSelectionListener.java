package net.elrenor.gobrowserkiosklockdown;

/**
 * Tab selection event callback interface
 */
public interface TabSelectionListener {
    /**
     * Called with no tab argument; the implementer tracks which tab changed.
     */
    void onTabSelected();
    void onTabUnselected();
}
