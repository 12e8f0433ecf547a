/*
 * Holds one selectable save location together with a context and a cancelable flag.
 */
package app.setting.listener

import android.content.Context
import app.rental.expiry.SaveLocation

class SaveLocationOption(val context: Context, val saveLocation: SaveLocation, val cancelable: Boolean) {}
