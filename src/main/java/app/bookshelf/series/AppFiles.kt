package app.bookshelf.series

import android.content.Context
import android.os.Bundle
import jp.omni7.sevennet_br.R

object AppFiles {
    /**
     * Sets the arguments every DialogFragmentBase reads: title, message and content layout (each
     * only when given), and the button texts "OK" and "Close" unless args already hold them.
     */
    @JvmStatic
    fun putArguments(context: Context, args: Bundle, title: String?, message: String?, layoutResId: Int?) {
        title?.let { args.putString("title", it) }
        message?.let { args.putString("message", it) }
        layoutResId?.let { args.putInt("layout_res_id", it) }
        if (!args.containsKey("positive_text")) {
            args.putString("positive_text", context.getString(R.string.Dialog_Button_Label_OK))
        }
        if (!args.containsKey("negative_text")) {
            args.putString("negative_text", context.getString(R.string.Dialog_Button_Label_Close))
        }
    }
}
