// Stand-in for the multi-select library's RebindReportingHolder (app.select imports it as
// androidx.appcompat.widget.RebindReportingHolder): a ViewHolder that calls onRebind() each time
// RecyclerView binds it or moves it to another position. It sits in RecyclerView's package to
// override ViewHolder's package-private flag and position methods.
package androidx.recyclerview.widget;

import android.view.View;

public abstract class RebindReportingHolder extends RecyclerView.ViewHolder {

  public RebindReportingHolder(View itemView) {
    super(itemView);
  }

  /** Called after the holder was bound to an adapter position or moved to another one. */
  protected abstract void onRebind();

  @Override
  void setFlags(int flags, int mask) {
    boolean wasBound = isBound();
    super.setFlags(flags, mask);
    reportIfBound(wasBound);
  }

  @Override
  void addFlags(int flags) {
    boolean wasBound = isBound();
    super.addFlags(flags);
    reportIfBound(wasBound);
  }

  @Override
  void offsetPosition(int offset, boolean applyToPreLayout) {
    super.offsetPosition(offset, applyToPreLayout);
    onRebind();
  }

  private void reportIfBound(boolean wasBound) {
    if (!wasBound && isBound()) {
      onRebind();
    }
  }
}
