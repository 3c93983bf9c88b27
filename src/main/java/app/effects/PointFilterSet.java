/*
 * Holds 1434 separate OneEuroFilter instances with default settings, so every slot is non-null and
 * keeps its own history.
 */
package app.effects;

public final class PointFilterSet {
    public final OneEuroFilter[] filters;

    public PointFilterSet() {
        OneEuroFilter[] arr = new OneEuroFilter[1434];
        for (int i = 0; i < arr.length; i++) arr[i] = new OneEuroFilter();
        filters = arr;
    }
}
