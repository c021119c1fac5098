/*
 * Divides as doubles: 1 and 4 give 0.25, not 0.
 */
package app.observer.util

fun ratio(numerator: Int, denominator: Int): Double { return numerator.toDouble() / denominator }
