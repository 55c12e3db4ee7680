/*
 * Keyboard listener for the emoji keyboard whose open and close callbacks are both empty, so
 * neither event triggers any action.
 */
package com.taltadex.drdsh.activity

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions

class InitEmojiKeyboardListener : EmojIconActions.KeyboardListener {
    override fun onKeyboardClose() {
    }

    override fun onKeyboardOpen() {
    }

}
