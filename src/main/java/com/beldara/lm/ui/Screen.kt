/*
 * Lists the three screens that AppRoot switches between by state.
 */
package com.beldara.lm.ui

internal enum class Screen {
    SPLASH,
    LOGIN,
    HOME,
}
