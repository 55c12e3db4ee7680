// Stand-in for the OTP view library's OtpView (com.mukesh), which no registry here serves:
// an EditText that tells its listener once every digit of the code is in.
package com.mukesh

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class OtpView(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    /**
     * Always four here, unlike the library's OtpView, whose itemCount attribute sets the code
     * length.
     */
    private val itemCount = 4
    var otpCompletionListener: OnOtpCompletionListener? = null

    init {
        filters = arrayOf(InputFilter.LengthFilter(itemCount))
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.length == itemCount) otpCompletionListener?.onOtpCompleted(s.toString())
            }
        })
    }
}
