/*
 * Sorts places by ascending priority for SKPlace.PRIORITY_COMPARATOR, so lower values come first.
 */
package com.zentatec.ngx.model;

import java.util.Comparator;

final class SKPlacePriorityComparator implements Comparator<SKPlace> {

    @Override
    public int compare(SKPlace lhs, SKPlace rhs) {
        return Integer.valueOf(lhs.getPriority()).compareTo(rhs.getPriority());
    }

}
