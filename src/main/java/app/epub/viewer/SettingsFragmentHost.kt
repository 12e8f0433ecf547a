/*
 * Supplies the EPUB viewer settings panel: the host exposes the activity, the setting repository
 * and the content format that SettingsButtonListener reads, and its nested SettingsFragment is the
 * dialog itself. The fragment builds its content from the arguments bundle, checks the matching
 * radio buttons before attaching change listeners, and hides the font controls for fixed layout
 * and OMF content. Its window is created non-focusable with fullscreen flags on the decor view;
 * DialogShowListener clears the focus flag once shown, and onResume reapplies the flags.
 */
package app.epub.viewer

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.lifecycle.ActivityHost
import dialog.DialogFragmentBase
import app.settings.EpubViewerPrefsSettings
import com.talbeza.android.ebook.common.ContentFormat
import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import com.talbeza.android.publus.epub.EpubViewerActivity
import com.talbeza.android.publus.epub.EpubViewerSettingRepository
import jp.omni7.sevennet_br.R
import kotlin.jvm.internal.Ref
import ui.handlers.ModeClickListener

class SettingsFragmentHost(
    activity: EpubViewerActivity,
    settingRepository: EpubViewerPrefsSettings,
    val contentFormat: ContentFormat
) : ActivityHost {
    /**
     * Exposed under the broader GenericPublusApplicationActivity type; SettingsButtonListener uses
     * it to read strings and show the dialog.
     */
    override val activity: GenericPublusApplicationActivity = activity
    val settingRepository: EpubViewerSettingRepository = settingRepository

    /**
     * The host keeps no state, so its lifecycle hooks do nothing.
     */
    override fun onDestroy() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
    }

    override fun onSaveInstanceState(outState: Bundle?) {
    }

    /**
     * These three callbacks are looked up on the attached activity in SettingsFragment.onAttach;
     * any the activity does not implement stays null.
     */
    interface OnFontFaceChangedListener {
        fun onFontFaceChanged(fontFace: EpubViewerSettingRepository.FontFace)
    }

    interface OnFontSizeChangedListener {
        fun onFontSizeChanged(fontSize: Float)
    }

    interface OnStyleChangedListener {
        fun onStyleChanged(style: Int)
    }

    class SettingsFragment : DialogFragmentBase() {
        lateinit var fontFaceRadioGroup: RadioGroup
        lateinit var fontSizeRadioGroup: RadioGroup
        var onFontFaceChangedListener: OnFontFaceChangedListener? = null
        var onFontSizeChangedListener: OnFontSizeChangedListener? = null
        var onStyleChangedListener: OnStyleChangedListener? = null

        override fun onCreateContentView(contentView: View): View {
            // FONT_FACE must be present in the arguments or the !! throws; SERIF and SANS_SERIF
            // pick their own buttons, any other face selects the system default.
            fontFaceRadioGroup = contentView.findViewById<RadioGroup>(R.id.epub_viewer_settings_fontface).apply {
                check(
                    EpubViewerSettingRepository.FontFace.fromRawValue(arguments!!.getString("FONT_FACE")!!).let {
                        when (it) {
                            EpubViewerSettingRepository.FontFace.SERIF -> R.id.fontface_serif
                            EpubViewerSettingRepository.FontFace.SANS_SERIF -> R.id.fontface_sans_serif
                            else -> R.id.fontface_system_default
                        }
                    }
                )
                // The listener is attached after check(), so setting the initial selection does
                // not report a change.
                setOnCheckedChangeListener(FontFaceChangeListener(this@SettingsFragment))
            }
            val epubViewerTitleFontFace = contentView.findViewById<View>(R.id.epub_viewer_title_font_face) as TextView

            fontSizeRadioGroup = contentView.findViewById<RadioGroup>(R.id.epub_viewer_settings_fontsize).apply {
                // Thresholds: 70 and below is min, up to 100 middle, up to 120 large, above that
                // max; for example 110 selects large and 150 selects max. A missing FONT_SIZE
                // reads as 0 and selects min.
                check(
                    arguments!!.getFloat("FONT_SIZE").let {
                        when {
                            it <= 70 -> R.id.fontsize_min
                            it <= 100 -> R.id.fontsize_middle
                            it <= 120 -> R.id.fontsize_large
                            else -> R.id.fontsize_max
                        }
                    }
                )
                setOnCheckedChangeListener(FontSizeChangeListener(this@SettingsFragment))
            }
            val epubViewerTitleFontSize = contentView.findViewById<View>(R.id.epub_viewer_title_font_size) as TextView

            contentView.findViewById<RadioGroup>(R.id.epub_viewer_settings_style).apply {
                // 1..1 holds only 1, so STYLE 1 selects simple and any other value, including the
                // 0 a missing key yields, selects slide.
                arguments!!.getInt("STYLE").let { check(if (it in 1..1) R.id.style_simple else R.id.style_slide) }
                setOnCheckedChangeListener(StyleChangeListener(this@SettingsFragment))
            }
            // Fixed layout and OMF content hide both font groups and their titles; the style group
            // stays visible for every format.
            arguments!!.getInt("CONTENT_FORMAT").let {
                val visibility = if (it == ContentFormat.FIXED_LAYOUT.rawValue ||
                    it == ContentFormat.OMF.rawValue
                ) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                fontFaceRadioGroup.visibility = visibility
                fontSizeRadioGroup.visibility = visibility
                epubViewerTitleFontFace.visibility = visibility
                epubViewerTitleFontSize.visibility = visibility
            }

            contentView.findViewById<Button>(R.id.epub_viewer_settings_close).apply {
                setOnClickListener(ModeClickListener(this@SettingsFragment, 2))
                // The listener receives its own reference so that it can unregister itself
                val layoutListenerRef = Ref.ObjectRef<ViewTreeObserver.OnGlobalLayoutListener>()
                // The ref's element is still null while DialogWidthLayoutListener is being
                // constructed and is assigned right after.
                layoutListenerRef.element = DialogWidthLayoutListener(this, this@SettingsFragment, layoutListenerRef)
                viewTreeObserver.addOnGlobalLayoutListener(layoutListenerRef.element)
            }
            return contentView
        }

        /**
         * Replaces the default title with a custom view inflated under the settings dialog theme,
         * showing the title string from args.
         */
        override fun configureBuilder(builderToBuild: AlertDialog.Builder, args: Bundle): AlertDialog.Builder {
            val dialogBuilderView = View.inflate(
                ContextThemeWrapper(activity, R.style.Dialog_EpubViewer_Settings),
                R.layout.dialog_epub_viewer_settings_title,
                null
            )
            (dialogBuilderView.findViewById<TextView>(R.id.title)).text = args.getString("title")
            builderToBuild.setCustomTitle(dialogBuilderView)
            return builderToBuild
        }

        override fun onAttach(context: Context) {
            super.onAttach(context)
            // Each cast yields null when the activity does not implement that interface, leaving
            // that callback absent.
            onFontFaceChangedListener = activity as? OnFontFaceChangedListener
            onFontSizeChangedListener = activity as? OnFontSizeChangedListener
            onStyleChangedListener = activity as? OnStyleChangedListener
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_EpubViewer_Settings)
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = super.onCreateDialog(savedInstanceState)
            // Starts non-focusable; DialogShowListener, registered below, clears this flag once
            // the dialog is shown.
            dialog.window!!.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            )
            // Requests a stable fullscreen layout with the status bar hidden in sticky immersive
            // mode.
            dialog.window!!.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN
            dialog.setOnShowListener(DialogShowListener(dialog, this))
            return dialog
        }

        override fun onResume() {
            super.onResume()
            // Reapplies the same flags each time the fragment resumes; the ?. calls skip this when
            // no dialog or window exists.
            dialog?.window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN
        }

        override fun configureDialog(dialogToConfigure: AlertDialog, args: Bundle): Dialog {
            // Fills the window background with viewer_epub_settings_background; context!! requires
            // the fragment to be attached.
            dialogToConfigure.window!!.setBackgroundDrawable(
                ColorDrawable(
                    ContextCompat.getColor(
                        context!!,
                        R.color.viewer_epub_settings_background
                    )
                )
            )
            return dialogToConfigure
        }

        /**
         * Uses the same themed context as the custom title, so both share the settings dialog
         * style.
         */
        override fun onCreateDialogBuilder(): AlertDialog.Builder =
            AlertDialog.Builder(ContextThemeWrapper(activity, R.style.Dialog_EpubViewer_Settings))

        companion object {
            internal const val DEFAULT_VALUE = 0
        }
    }
}
