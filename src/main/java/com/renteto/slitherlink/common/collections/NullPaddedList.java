/*
 * ArrayList that returns null on reads past its end and pads with nulls when set goes past it, so
 * entries can be stored at arbitrary indices.
 */
package com.renteto.slitherlink.common.collections;

import java.util.ArrayList;

public class NullPaddedList<T> extends ArrayList<T> {
    public NullPaddedList() {
        super();
    }

    public NullPaddedList(int size) {
        super(size);
    }

    /**
     * Only indices at or past the end return null; a negative index still goes to ArrayList.get.
     */
    public T getOrNull(int i) {
        if (i >= size()) {
            return null;
        } else {
            return super.get(i);
        }
    }

    @Override
    public T set(int i, T c) {
        // Grow the list with nulls so that index i exists
        for (int x = size(); x <= i; x++) {
            this.add(null);
        }

        // Example: on an empty list, set(2, v) adds three nulls and then overwrites index 2,
        // giving [null, null, v].
        return super.set(i, c);
    }
}
