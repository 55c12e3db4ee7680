// Stand-in for the OTP view library's listener (com.mukesh), which no registry here serves.
package com.mukesh

interface OnOtpCompletionListener {
    fun onOtpCompleted(otp: String)
}
