/*
 * A data class that pairs an integer id with a title string.
 */
package com.melvovio.app.utils

data class ActionItem(val id: Int, val title: String)
