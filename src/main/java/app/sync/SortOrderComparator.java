package app.sync;

import app.model.Feature;

import java.util.Comparator;

/**
 * Sorts Feature objects by ascending sort order; a null entry compares as equal.
 */
public final class SortOrderComparator implements Comparator {
  public static final SortOrderComparator INSTANCE = new SortOrderComparator();

  @Override
  public final int compare(Object a, Object b) {
    Feature fa = (Feature)a;
    Feature fb = (Feature)b;
    if (fa != null && fb != null) {
      int aOrder = fa.sortOrder;
      int bOrder = fb.sortOrder;
      // Compares instead of subtracting, so orders of opposite sign near the int limits cannot
      // overflow.
      if (aOrder > bOrder) return 1;
      if (aOrder < bOrder) return -1;
    }
    return 0;
  }
}
