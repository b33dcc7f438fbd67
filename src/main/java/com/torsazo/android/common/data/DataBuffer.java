/*
 * Exposes a list that subclasses fill as an indexed, iterable sequence. release and close both put
 * an empty list in its place, so afterwards the count is 0 and get throws for any index.
 */
package com.torsazo.android.common.data;

import com.torsazo.android.common.api.Releasable;
import com.torsazo.android.wearable.internal.DataHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of results read from a DataHolder; release it once read.
 */
public abstract class DataBuffer<T> implements Iterable<T>, Releasable {
    protected List<T> list;

    protected DataBuffer() {
    }

    protected DataBuffer(DataHolder dataHolder) {
    }

    public T get(int position) {
        return list.get(position);
    }

    public int getCount() {
        return list.size();
    }

    @Override
    public Iterator<T> iterator() {
        return list.iterator();
    }

    @Override
    public void release() {
        list = new ArrayList<>();
    }

    public void close() {
        release();
    }
}
