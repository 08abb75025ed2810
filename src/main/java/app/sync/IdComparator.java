/*
 * Orders Score objects by ascending id through Integer.compare, which avoids the overflow
 * subtraction could hit; objects that are not Score fail the cast.
 */
package app.sync;

import java.util.Comparator;

import app.model.Score;

public final class IdComparator implements Comparator {
    public static final IdComparator INSTANCE = new IdComparator();

    @Override
    public final int compare(Object a, Object b) {
        Score first = (Score) a;
        Score second = (Score) b;
        return Integer.compare(first.id, second.id);
    }
}
