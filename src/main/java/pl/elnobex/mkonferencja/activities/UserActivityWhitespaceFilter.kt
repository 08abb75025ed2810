package pl.elnobex.mkonferencja.activities

import android.text.InputFilter
import android.text.Spanned

internal object UserActivityWhitespaceFilter : InputFilter {
    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        // Only the first whitespace character found is removed. Returning null accepts the source
        // unchanged.
        for (i in start until end) {
            if (Character.isWhitespace(source[i])) {
                return source.toString().substring(0, i) + source.toString().substring(i + 1)
            }
        }
        return null
    }
}
