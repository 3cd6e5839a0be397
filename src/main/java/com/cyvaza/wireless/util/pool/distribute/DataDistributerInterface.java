/*
 * Contract pairing prepareDataList, which produces a list of V, with doWithList, which consumes
 * such a list.
 */
package com.cyvaza.wireless.util.pool.distribute;

import java.util.List;

public interface DataDistributerInterface<V> {
    public List<V> prepareDataList();

    public void doWithList(List<V> list);
}
