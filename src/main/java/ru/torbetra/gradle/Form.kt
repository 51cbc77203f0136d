/*
 * Defines a one-method contract, so a Kotlin lambda can implement close().
 */
package ru.torbetra.gradle

fun interface Form {

    fun close()
}
