/*
 * Sorts JSON objects by gamificationPoints, highest first. A missing value reads as NaN, and NaN
 * sorts before every number.
 */
package app.ui.screens

import org.json.JSONObject

internal object GamificationPointsComparator : Comparator<JSONObject> {
    override fun compare(
        a: JSONObject,
        b: JSONObject,
    ): Int = b.optDouble("gamificationPoints").compareTo(a.optDouble("gamificationPoints"))
}
