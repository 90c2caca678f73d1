package com.melvovio.app.utils

object StringUtils {
    @JvmStatic
    fun isBlank(text: CharSequence?): Boolean = text.isNullOrBlank()

    fun isEmpty(text: CharSequence?): Boolean = text.isNullOrEmpty()

    /**
     * Joins the parts that are neither null nor empty.
     */
    @JvmName("joinArray")
    fun join(separator: String, parts: Array<String?>): String =
        parts.filterNot { it.isNullOrEmpty() }.joinToString(separator)

    fun join(separator: String, vararg parts: String?): String = join(separator, arrayOf(*parts))

    fun initials(first: String?, last: String?): String =
        listOfNotNull(first?.firstOrNull(), last?.firstOrNull()).joinToString("").uppercase()

    /**
     * Sorting is offered only while no search text is typed.
     */
    fun isSearchValid(text: String?): Boolean = isBlank(text)
}
