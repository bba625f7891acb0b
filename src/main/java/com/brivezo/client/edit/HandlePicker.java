package com.brivezo.client.edit;

import java.util.List;

/**
 * Chooses which handle to grab from a click ray.
 *
 * <p>All handle kinds are hit-tested with {@link Handle#pick}. Candidates are ranked by
 * pick distance plus a small bias, so corners win over nearly equal hits.
 */
public final class HandlePicker {

    private HandlePicker() {}

    public static Handle pick(List<Handle> handles, EditorRaycaster.Ray ray) {
        Handle best = null;
        double bestT = Double.MAX_VALUE;
        for (Handle h : handles) {
            double t = h.pick(ray);
            double priority = h.kind() != Handle.Kind.CORNER ? CORNER_PRIORITY : 0.0;
            double score = t + priority;
            // Misses are negative and never chosen. Strict less-than keeps the earlier handle on a
            // tie. Null is returned when nothing is hit or the list is empty.
            if (t >= 0 && score < bestT) {
                bestT = score;
                best = h;
            }
        }
        return best;
    }

    /** Score bias applied to every handle that is not a corner. */
    private static final double CORNER_PRIORITY = 0.4;
}
