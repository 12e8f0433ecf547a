/*
 * Base view holder that records itself by adapter position in the shared SelectionState's tracker
 * each time it is rebound. It then asks that state to apply the selection mode and selected flag
 * to it.
 */
package app.select;

import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RebindReportingHolder;

import java.lang.ref.WeakReference;

public abstract class HolderSelectionState extends RebindReportingHolder implements Selectable {
  public final SelectionState selectionState;

  public HolderSelectionState(View view, SelectionState selectionState) {
    super(view);
    this.selectionState = selectionState;
  }

  @Override
  public final void onRebind() {
    SelectionState state = selectionState;
    int adapterPosition = getAdapterPosition();
    getItemId();
    SelectionTracker tracker = state.tracker;
    ((SparseArray)tracker.storage).put(adapterPosition, new WeakReference(this));
    state.updateHolder(this);
  }
}
