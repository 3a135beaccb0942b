package eu.selvoza.passkeep.adapters;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps selected positions and positions still to animate in two lists; a position is removed
 * from each list by its value.
 */
public abstract class SelectionAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private static final String TAG = SelectionAdapter.class.getSimpleName();

    private ArrayList<Integer> selectedItems;
    private ArrayList<Integer> animateItems;
    private int mode;
    private int currentIndex = -1;
    private boolean reverseAnim = false;

    SelectionAdapter() {
        selectedItems = new ArrayList<>();
        animateItems = new ArrayList<>();
        // single selection mode
        mode = 1;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    boolean isSelected(int pos) {
        return selectedItems.contains(pos);
    }

    boolean isAnimated(int pos) {
        return animateItems.contains(pos);
    }

    /**
     * Sets currentIndex even when pos is negative, before returning.
     */
    public void toggleSelection(int pos) {
        currentIndex = pos;
        if (pos < 0)
            return;

        // in single selection mode only one item can be selected at a time; the selected item
        // itself is kept so that toggling it deselects it
        if (mode == 1 && !isSelected(pos))
            clearSelections();

        // The animation list is not aligned with the selection list (clearSelections, selectAll
        // and clearAnimations change one list only), so the position is removed from it by value.
        int index = selectedItems.indexOf(pos);
        if (index != -1) {
            selectedItems.remove(index);
            animateItems.remove(Integer.valueOf(pos));
        } else {
            selectedItems.add(pos);
            animateItems.add(pos);
        }
        notifyItemChanged(pos);
    }

    boolean isReverseAnim() {
        return reverseAnim;
    }

    public void selectAll() {
        reverseAnim = false;
        // Replaces the selection list but appends to animateItems. currentIndex ends on the last
        // position.
        selectedItems = new ArrayList<>(getItemCount());
        for (int i = 0; i < getItemCount(); i++) {
            selectedItems.add(i);
            animateItems.add(i);
            currentIndex = i;
            notifyItemChanged(i);
        }
    }

    public void clearSelections() {
        reverseAnim = true;
        // Removing through the iterator avoids a ConcurrentModificationException. Each removed row
        // is redrawn with reverseAnim set.
        Iterator iterator = selectedItems.iterator();
        while (iterator.hasNext()) {
            int selection = (int) iterator.next();
            iterator.remove();
            notifyItemChanged(selection);
        }
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public List<Integer> getSelectedItems() {
        return selectedItems;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(final int index) {
        this.currentIndex = index;
    }


    public void saveStates(Bundle outState) {
        // These keys must match restoreStates.
        outState.putIntegerArrayList("selectItemsKey", selectedItems);
        outState.putIntegerArrayList("animateItemsKey", animateItems);
        outState.putInt("currentIndexKey", currentIndex);
        outState.putBoolean("reverseAnimKey", reverseAnim);
        outState.putInt("mode", mode);
    }

    public void clearAnimations() {
        reverseAnim = false;
        animateItems.clear();
    }

    public void restoreStates(final Bundle savedInstanceState) {
        // If a key is absent, the Bundle gives a null list, 0 or false. A mode of 0 is not single
        // selection.
        selectedItems = savedInstanceState.getIntegerArrayList("selectItemsKey");
        animateItems = savedInstanceState.getIntegerArrayList("animateItemsKey");
        currentIndex = savedInstanceState.getInt("currentIndexKey");
        reverseAnim = savedInstanceState.getBoolean("reverseAnimKey");
        mode = savedInstanceState.getInt("mode");
    }
}
