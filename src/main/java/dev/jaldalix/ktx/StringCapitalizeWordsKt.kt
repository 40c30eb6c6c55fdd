package dev.jaldalix.ktx

// each space-separated word with its first letter in upper case (the function StringCapitalizeWordsClosure belongs to)
fun String.capitalizeWords(): String = split(" ").joinToString(" ", transform = StringCapitalizeWordsClosure)
