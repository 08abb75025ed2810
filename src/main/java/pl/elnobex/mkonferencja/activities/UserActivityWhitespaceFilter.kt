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
        // All whitespace characters in the source range are removed. Returning null accepts the source
        // unchanged.
        for (i in start until end) {
            if (Character.isWhitespace(source[i])) {
                return source.subSequence(start, end).filterNot { Character.isWhitespace(it) }
            }
        }
        return null
    }
}
