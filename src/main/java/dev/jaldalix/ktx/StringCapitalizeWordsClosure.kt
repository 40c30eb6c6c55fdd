/*
 * Turns only the first character of the string to title case and leaves the rest unchanged.
 */
package dev.jaldalix.ktx

internal object StringCapitalizeWordsClosure : (String) -> String {
    @Suppress("DEPRECATION")
    override fun invoke(it: String): String = it.capitalize()
}
