// Stand-in for the emoji library's EmojiconEditText, which no registry here serves: with system
// emoji the field is a plain EditText.
package hani.momanii.supernova_emoji_library.Helper

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class EmojiconEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs)
