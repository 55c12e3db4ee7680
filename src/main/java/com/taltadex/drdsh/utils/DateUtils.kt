/*
 * Holds the value AppUtils.serverDateFormat has when this companion is first loaded.
 */
package com.taltadex.drdsh.utils


/**
 * Date formats for the visitor history filter.
 */
class DateUtils {
    companion object {
        // startAt / endAt of the visitor listing, e.g. 2026-12-15
        val targetVisitorDateFormat = AppUtils.serverDateFormat
    }
}
