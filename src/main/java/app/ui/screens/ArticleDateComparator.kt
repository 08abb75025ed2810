/*
 * Sorts articles by publishedAt descending by comparing the second article's value against the
 * first's.
 */
package app.ui.screens

import app.model.Article
import java.util.Comparator

// Orders articles newest first
object ArticleDateComparator : Comparator<Article> {
    override fun compare(first: Article, second: Article): Int {
        return second.publishedAt.compareTo(first.publishedAt)
    }
}
