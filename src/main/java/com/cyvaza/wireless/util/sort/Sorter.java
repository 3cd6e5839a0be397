/*
 * Sorts a List or an Object[] in place, ascending or descending, either by the elements themselves
 * or by the value Tools.getObjectByKeys returns for each element and the keys. Each element is
 * wrapped in a SortData whose compareTo reads the outer keys and asc fields. The wrappers are
 * sorted with Arrays.sort and then written back in their new order. Keys and direction must be set
 * before sort() runs.
 */
package com.cyvaza.wireless.util.sort;

import com.cyvaza.wireless.util.Tools;

import java.util.Arrays;
import java.util.List;

public class Sorter {

    private List list;
    private Object[] olist;
    private String[] keys;
    private boolean asc;

    private class SortData implements Comparable<SortData> {

	private Object o;

	private SortData(Object d) {
	    this.o = d;
	}

	@Override
	public int compareTo(SortData o) {
	    int res = compareToex(o);
	    if (!asc)
		res = 0 - res;
	    return res;
	}

	/**
	 * Comparable values sort after null or non-Comparable ones, and two non-Comparable values tie;
	 * e.g. thiso 5 and oo null gives 1.
	 */
	@SuppressWarnings("unchecked")
	private int compareToex(SortData o) {

	    if (o == null)
		return 1;
	    Object thiso = keys == null ? this.o : Tools.getObjectByKeys(
		    this.o, keys);
	    Object oo = keys == null ? o.o : Tools
		    .getObjectByKeys(o.o, keys);
	    if (thiso != null && thiso instanceof Comparable) {
		if (oo != null && oo instanceof Comparable)
		    return ((Comparable) thiso).compareTo(oo);
		return 1;
	    }
	    if (oo == null || !(oo instanceof Comparable)) {
		return 0;
	    }
	    return -1;
	}

    }

    public Sorter(List list) {
	setList(list);
    }

    public Sorter(Object[] arr) {
	setArray(arr);
    }

    /**
     * Null input, or input that is neither a List nor an array, is left untouched.
     */
    public static void sort(Object list, boolean asc, String... keys) {
	Sorter s = null;
	if (list!=null) {
	    if (list instanceof List)
		s = new Sorter((List<?>) list);
	    else if (list.getClass().isArray())
		s = new Sorter((Object[]) list);
	    else return;
	        s.setKeys(keys);
	        s.setAsc(asc);
	        s.sort();
	}
    }

    void sort() {
	if ((list != null && list.size() > 0)
		|| (olist != null && olist.length > 0)) {
	    // The list is used when it is set; otherwise the array is used.
	    int len = list == null ? olist.length : list.size();
	    SortData[] sd = new SortData[len];
	    if (list != null)
		for (int i = 0; i < len; i++) {
		    sd[i] = new SortData(list.get(i));
		}
	    else
		for (int i = 0; i < len; i++) {
		    sd[i] = new SortData(olist[i]);
		}
	    // Arrays.sort on objects is stable, so elements that tie keep their original relative
	    // order.
	    Arrays.sort(sd);
	    if (list != null)
		for (int i = 0; i < len; i++) {
		    // Writing back with set means the list must be modifiable.
		    list.set(i, sd[i].o);
		}
	    else
		for (int i = 0; i < len; i++) {
		    olist[i] = sd[i].o;
		}
	}
    }

    public void setAsc(boolean asc) {
	this.asc = asc;
    }

    public void setKeys(String[] keys) {
	this.keys = keys;
    }

    public void setList(List list) {
	this.list = list;
    }

    public void setArray(Object[] arr) {
	olist = arr;
    }

    public List getList() {
	return list;
    }
}
