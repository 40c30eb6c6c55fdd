package dev.jaldalix.ktx

// when the string is at least i long, cut it to i - 1 characters followed by an ellipsis
fun String.trimTo(i: Int): String {
    var new = this
    // The result keeps length i, so "hello" with i=5 gives "hell…". An i below 1 throws.
    if (new.length >= i) new = new.substring(0, i - 1) + '\u2026'
    return new
}
