package app.adapters;

import app.model.Participant;

import java.util.Comparator;

/**
 * Orders Participants by points, highest first. Equal values return 0, so a stable sort keeps
 * their relative order.
 */
public final class DescendingOrderComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {

        // Anything other than a Participant throws ClassCastException.
        Participant p1 = (Participant) o1;
        Participant p2 = (Participant) o2;
        int noSection = SpeakerListAdapter.NO_SECTION;

        if (p1.points < p2.points)
            return 1;

        else if (p1.points > p2.points)
            return -1;

        else
            return 0;

    }

    public static final DescendingOrderComparator instance = new DescendingOrderComparator();
}
