/*
 * A small stand-in for the Android support library class ArraySet, written from the app's callers:
 * a Set kept in an array list, for the few elements it holds.
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

public final class ArraySet<E> extends AbstractSet<E> {

    private final ArrayList<E> elements = new ArrayList<>();

    @Override
    public boolean add(E element) {
        return !elements.contains(element) && elements.add(element);
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
