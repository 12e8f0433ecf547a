package app.viewstate;

/**
 * A view a ViewHolder wraps; implemented by View subclasses (ViewHolder casts it to View).
 */
public interface ViewSource {
}
