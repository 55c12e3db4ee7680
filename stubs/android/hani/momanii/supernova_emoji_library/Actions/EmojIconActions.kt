// Stand-in for the emoji library's EmojIconActions, which no registry here serves: ShowEmojIcon
// opens or closes a panel of system emoji over the keyboard area, and a pick goes into the field.
package hani.momanii.supernova_emoji_library.Actions

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageView
import android.widget.ArrayAdapter
import android.widget.PopupWindow
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText

class EmojIconActions(
    private val context: Context,
    private val rootView: View,
    private val editText: EmojiconEditText,
    private val iconView: ImageView
) {
    interface KeyboardListener {
        fun onKeyboardOpen()
        fun onKeyboardClose()
    }

    private var useSystemEmoji = false
    private var keyboardListener: KeyboardListener? = null
    private var popup: PopupWindow? = null

    /**
     * The flag is stored but never read here, and the panel always shows system emoji. The library
     * uses it to choose between its own emoji images and system emoji.
     */
    fun setUseSystemEmoji(useSystemEmoji: Boolean) {
        this.useSystemEmoji = useSystemEmoji
    }

    fun setKeyboardListener(listener: KeyboardListener) {
        keyboardListener = listener
    }

    fun ShowEmojIcon() {
        val shown = popup
        if (shown != null && shown.isShowing) {
            shown.dismiss()
            keyboardListener?.onKeyboardClose()
            return
        }
        val emoji = EMOJI.map { String(Character.toChars(it)) }
        val grid = GridView(context)
        grid.numColumns = 8
        grid.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, emoji)
        grid.setOnItemClickListener { _, _, position, _ ->
            val start = editText.selectionStart.coerceAtLeast(0)
            editText.text?.insert(start, emoji[position])
        }
        popup = PopupWindow(grid, ViewGroup.LayoutParams.MATCH_PARENT, rootView.height / 3, false).also {
            it.showAtLocation(rootView, Gravity.BOTTOM, 0, 0)
        }
        keyboardListener?.onKeyboardOpen()
    }

    companion object {
        private val EMOJI = intArrayOf(
            0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609, 0x1F60A, 0x1F60D,
            0x1F618, 0x1F61C, 0x1F60E, 0x1F622, 0x1F62D, 0x1F621, 0x1F44D, 0x1F44E, 0x1F44F, 0x1F64F,
            0x2764, 0x1F494, 0x1F525, 0x2705, 0x274C, 0x1F389, 0x1F381, 0x1F4E7, 0x1F4DE, 0x1F552
        )
    }
}
