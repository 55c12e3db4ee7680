/*
 * Static checks for null-or-blank text, password shape, and email shape, using the platform's
 * pattern on the trimmed text.
 */
package com.taltadex.drdsh.utils

import android.util.Patterns

/**
 * Input checks used by the forms.
 */
class RegExp {
    companion object {
        // At least 8 characters with a letter and a digit, as password_valid_error tells the user.
        private val PASSWORD = Regex("^(?=.*[A-Za-z])(?=.*\\d).{8,}$")

        fun chkEmpty(value: String?): Boolean = value == null || value.trim().isEmpty()

        /**
         * abcd1234 passes; abcdefgh fails for lack of a digit, and abc123 is too short.
         */
        fun isValidPASSWORD(password: String): Boolean = PASSWORD.matches(password)

        fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
    }
}
