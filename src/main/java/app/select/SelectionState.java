/*
 * Holds list selection state: whether selection mode is on, which adapter positions are selected,
 * and a tracker of live holders by position. Holders register with the tracker when they are
 * rebound. updateHolder pushes the mode and the selected flag onto one holder, and refreshAll does
 * the same for every holder the tracker can still resolve.
 */
package app.select;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.Iterator;

public final class SelectionState {
  public SparseBooleanArray selectedPositions = new SparseBooleanArray();
  public boolean selectionMode;
  public SelectionTracker tracker = new SelectionTracker();

  public final void refreshAll() {
    SelectionTracker tracker = this.tracker;
    ArrayList arrayList = new ArrayList();
    // Holders are collected first and updated afterwards, because findHolder may remove stale
    // entries from this same SparseArray. Walking the indices backwards keeps the remaining ones
    // valid across those removals.
    for (int i = ((SparseArray) tracker.storage).size() - 1; i >= 0; i--) {
      Selectable holder = tracker.findHolder(((SparseArray) tracker.storage).keyAt(i));
      if (holder != null) {
        arrayList.add(holder);
      }
    }
    Iterator it = arrayList.iterator();
    while (it.hasNext()) {
      Selectable selectable = (Selectable) it.next();
      updateHolder(selectable);
    }
  }

  public final ArrayList<Integer> getSelectedIds() {
    ArrayList<Integer> arrayList = new ArrayList<>();
    for (int i = 0; i < this.selectedPositions.size(); i++) {
      // Only positions mapped to true count; a position stored as false is left out.
      if (this.selectedPositions.valueAt(i)) {
        arrayList.add(Integer.valueOf(this.selectedPositions.keyAt(i)));
      }
    }
    return arrayList;
  }

  public final void updateHolder(Selectable holder) {
    // A null holder is ignored.
    if (holder == null) {
      return;
    }
    boolean inSelectionMode = selectionMode;
    holder.setActivated(inSelectionMode);
    int adapterPosition = holder.getAdapterPosition();
    SparseBooleanArray selectedPositions = this.selectedPositions;
    // A position that was never stored reads as false.
    boolean isSelected = selectedPositions.get(adapterPosition);
    holder.setSelected(isSelected);
  }
}
