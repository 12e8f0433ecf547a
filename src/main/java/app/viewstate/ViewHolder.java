/*
 * Pairs a View with an id and a selected flag; a ViewSource that is not a View makes the
 * constructor throw ClassCastException.
 */
package app.viewstate;

import android.view.View;

import androidx.annotation.IdRes;

public final class ViewHolder {

    public final View view;
    @IdRes
    public int viewId = 0;

    public boolean selected = false;

    public ViewHolder(ViewSource view) {
        this.view = (View) view;
    }
}
