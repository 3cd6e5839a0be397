/*
 * Sorts a list of arbitrary objects by values found at dotted key paths, under one or more ordered
 * sort criteria. A caller wraps each list element in a SortData through setSortData and parses the
 * criteria into SortArgDefine entries through setSortArgDefine. It then calls putSortResultInList,
 * which sorts the wrappers with Arrays.sort and writes the wrapped objects back into a list.
 * SortData is an inner class whose compareTo reads the outer instance's asds, so the criteria must
 * be set before the sort runs. recycle drops the references held by both arrays.
 */
package com.cyvaza.wireless.util.sort;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.recycle.RecycledInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SortObjectByKey implements RecycledInterface {

    @Override
    public void recycle() {
	// Each wrapper's object reference is cleared before the array goes to Tools.burnObject, and
	// both fields are then nulled, so another sort needs fresh data and fresh criteria.
	if (sds != null) {
	    for (SortData sd : sds) {
		sd.o = null;
	    }
	    Tools.burnObject(sds);
	}
	sds = null;
	if (asds != null)
	    Tools.burnObject(asds);
	asds = null;
    }

    public void setSortData(List items) {
	// A null or empty list leaves any earlier sds in place. A null element still gets a wrapper
	// whose o stays null, so it keeps its slot in the sort.
	if (items != null && items.size() > 0) {
	    sds = new SortData[items.size()];
	    Object oo = null;
	    for (int i = 0; i < sds.length; i++) {
		oo = items.get(i);
		sds[i] = new SortData();
		if (oo != null)
		    sds[i].o = oo;
	    }
	}
    }

    /**
     * @param su
     *            <li>String[][] su<br>
     *            0:key(多个key逗号隔开，key内用点号分层，必填)<br>
     *            1:num/word，可为空(默认按Comparable比较)<br>
     *            2:asc/desc 必填
     * 
     *            <br>
     * @return true设置成功，false:设置失败，有不正确的参数
     */
    public boolean setSortArgDefine(String[][] su) {
	if (su != null && su.length > 0) {
	    asds = new SortArgDefine[su.length];
	    for (int i = 0; i < su.length; i++) {
		// Each row needs exactly three entries, with key and order passing Tools.stringIsNotNull.
		// Any bad row discards every criterion parsed so far and returns false.
		if (su[i] == null || su[i].length != 3
			|| !Tools.stringIsNotNull(su[i][0], su[i][2])) {
		    asds = null;
		    return false;
		}
		asds[i] = new SortArgDefine();
		if (su[i][0] != null) {
		    // Commas separate alternative paths and dots separate the segments of one path. For
		    // example, "a.b, c" yields [a,b] and [c] after trimming, and compareTo uses the first
		    // path that yields a non-null value.
		    String[] kls = su[i][0].split("\\,");
		    if (kls != null && kls.length > 0) {
			String[] keyParts = null;
			List<String[]> ksll = new ArrayList<String[]>(
				kls.length);
			for (String ks : kls) {
			    if (ks != null) {
				keyParts = ks.split("\\.");
				if (keyParts != null && keyParts.length > 0) {
				    for (int j = 0; j < keyParts.length; j++) {

					if (keyParts != null)
					    keyParts[j] = keyParts[j].trim();
				    }
				    ksll.add(keyParts);
				}
			    }
			}
			asds[i].keys = ksll;
		    }
		}
		// Any order word other than "asc", compared case-insensitively, means descending.
		asds[i].asc = su[i][2].trim().equalsIgnoreCase("asc");
		// The type defaults to Comparable, and only "num" or "word" in the second entry overrides
		// it.
		asds[i].type = SortObjectByKey.Sort_By_Comparable;
		if (su[i][1] != null) {
		    su[i][1] = su[i][1].trim();
		    if (su[i][1].equalsIgnoreCase("num"))
			asds[i].type = SortObjectByKey.Sort_By_Number;
		    if (su[i][1].equalsIgnoreCase("word"))
			asds[i].type = SortObjectByKey.Sort_By_Word;
		}
	    }
	    return true;
	}
	return false;
    }

    public void putSortResultInList(List items) {
	// Without wrapped data the target list is left untouched. Otherwise it is cleared and refilled
	// from sds, so it may be the same list that was given to setSortData.
	if (sds == null) return;
	Arrays.sort(sds);
	items.clear();
	for (SortData sd : sds) {
	    if (sd != null)
		items.add(sd.o);
	}
    }

    public static void main(String[] args) {
	class aaa {
	    public aaa(int a2, Date date, String bStr) {
		this.a = a2;
		this.c = date;
		this.b = new bbb(bStr);
	    }

	    int a;
	    Date c;
	    bbb b;

	    public String toString() {
		return a + "," + c + "," + b.b;
	    }

	    class bbb {
		public bbb(String a2) {
		    b = a2;
		}

		String b;
	    }
	}
	List<aaa> l = new ArrayList<aaa>();
	long t = System.currentTimeMillis();
	l.add(new aaa(2, new Date(t - 1000 * 60 * 1), "wefw"));
	l.add(new aaa(45, new Date(t - 1000 * 60 * 2), "ert"));
	l.add(new aaa(1, new Date(t - 1000 * 60 * 6), "w234e346fw"));
	l.add(new aaa(2, new Date(t - 1000 * 60 * 3), "t4ty"));

	// Parses a JSON string with Tools, takes its "detail" list and sorts it descending by
	// meetinginfo.m_time as words, then by giftinfo.m_finishtime as numbers.
	String sss = "{\"cmd\":\"1\",\"detail\":[{\"responeds\":[{\"rid\":\"1035\",\"userinfo\":{\"uid\":\"1770\",\"sex\":\"1\",\"avatar\":\"http://localhost:8080/easyedit/static/image/store1/0/000/000/1d6/cfb35cb8-d38a-497d-a33d-df4cb02aa708_a.jpg\"}}],\"meetinginfo\":{\"m_time\":\"2013-04-19 15:59:51\",\"m_stat\":\"2\",\"price\":\"19.0\",\"subject\":\"我们来约会吧\",\"sexlimit\":\"1\",\"money\":\"19.0\",\"invson\":\"1\",\"payway\":\"1\",\"m_id\":\"607\",\"sub_stat\":\"12\",\"decl\":\"求“脱光”！求约会！\"},\"subtype\":\"1\",\"publishinfo\":{\"uid\":\"75\",\"nickName\":\"示例用户\",\"sex\":\"0\",\"age\":\"28\",\"avatar\":\"http://localhost:8080/easyedit/static/image/store1/0/000/000/023/f50b3668-bd86-4f07-a572-839a25216371_a.jpg\",\"location_city_name\":\"北京市\"},\"activeinfo\":{\"storeid\":\"56\",\"a_name\":\"19元乐享示例影城观影套餐\",\"a_id\":\"20\",\"r_id\":\"0\",\"tel\":\"\",\"a_type\":\"203\",\"addr\":\"示例市示例区示例路1号示例商场5层\",\"c_id\":\"439\",\"pic\":\"http://img.example:88/userfiles/1_10017287_20130124051108.jpg\",\"p_id\":\"33\"},\"type\":\"0\"},{\"responeds\":[{\"rid\":\"1037\",\"userinfo\":{\"uid\":\"1770\",\"sex\":\"1\",\"avatar\":\"http://localhost:8080/easyedit/static/image/store1/0/000/000/1d6/cfb35cb8-d38a-497d-a33d-df4cb02aa708_a.jpg\"}}],\"meetinginfo\":{\"m_time\":\"2013-04-20 16:47:48\",\"m_stat\":\"1\",\"price\":\"19.0\",\"subject\":\"我们来约会吧\",\"sexlimit\":\"1\",\"money\":\"19.0\",\"invson\":\"1\",\"payway\":\"1\",\"m_id\":\"608\",\"sub_stat\":\"2\",\"decl\":\"找一个真心交友的人，一起分享快乐生活\"},\"subtype\":\"1\",\"publishinfo\":{\"uid\":\"75\",\"nickName\":\"示例用户\",\"sex\":\"0\",\"age\":\"28\",\"avatar\":\"http://localhost:8080/easyedit/static/image/store1/0/000/000/023/f50b3668-bd86-4f07-a572-839a25216371_a.jpg\",\"location_city_name\":\"北京市\"},\"activeinfo\":{\"storeid\":\"56\",\"a_name\":\"19元乐享示例影城观影套餐\",\"a_id\":\"20\",\"r_id\":\"0\",\"tel\":\"\",\"a_type\":\"203\",\"addr\":\"示例市示例区示例路1号示例商场5层\",\"c_id\":\"439\",\"pic\":\"http://img.example:88/userfiles/1_10017287_20130124051108.jpg\",\"p_id\":\"33\"},\"type\":\"0\"}],\"statusDetail\":\"操作成功\",\"status\":\"1\",\"function\":\"showmyorderlist\"}";
	List ll = (List) Tools.getObjectByKey(
		Tools.jsonStringToObject(sss),
		"detail");
	String[][] sortArgs = new String[][] {
		{ "meetinginfo.m_time", "word", "desc" },
		{ "giftinfo.m_finishtime", "num", "desc" } };
	Tools.sortList(ll, sortArgs);
	System.out.println(sss);
	System.out.println(Tools.objectToJsonString(ll));
    }

    /**
     * Holds one wrapper per input element, in input order until sorted.
     */
    private SortData[] sds;
    private SortArgDefine[] asds;

    /**
     * These values select how two found values are compared in SortData.compareTo.
     */
    private static final int Sort_By_Comparable = 0;
    private static final int Sort_By_Number = 1;
    private static final int Sort_By_Word = 2;

    /**
     * 定义一个排序参数
     */
    private class SortArgDefine {
	/**
	 * Holds the alternative key paths, each split into its trimmed segments.
	 */
	private List<String[]> keys;
	private int type;
	private boolean asc;
    }

    /**
     * 包装一个待排序的对象
     */
    private class SortData implements Comparable {
	@Override
	public int compareTo(Object arg0) {
	    // Starting at 1 makes a null or non-SortData argument sort before this wrapper.
	    int res = 1;
	    if (arg0 == null || !(arg0 instanceof SortData))
		return res;
	    SortData oth = (SortData) arg0;
	    Object io = null;
	    Object oo = null;
	    // Criteria are tried in order, and the first non-zero result decides; later criteria only
	    // break ties.
	    for (SortArgDefine asd : asds) {
		for (String[] ks : asd.keys) {
		    io = Tools.getObjectByKeys(o, ks);
		    if (io != null)
			break;
		}
		for (String[] ks : asd.keys) {
		    oo = Tools.getObjectByKeys(oth.o, ks);
		    if (oo != null)
			break;
		}
		// If neither value is found, this criterion is a tie. If one is missing, the present value
		// counts as greater, so ascending order puts missing values first.
		if (io == null && oo == null) {
		    res = 0;
		} else if (io != null && oo != null) {
		    if (asd.type == SortObjectByKey.Sort_By_Number) {
			res = ((Double) Tools.toDouble(io, Double.NaN))
				.compareTo((Double) Tools.toDouble(oo,
					Double.NaN));
		    } else if (asd.type == SortObjectByKey.Sort_By_Comparable
			    && (io instanceof Comparable)
			    && (oo instanceof Comparable)) {
			res = ((Comparable) io).compareTo(oo);
		    } else {
			// Word comparison is lexicographic on Tools.toString output: "10" sorts before "9"
			// here, while type num gives 10 after 9.
			res = (Tools.toString(io, "")).compareTo(Tools.toString(
				oo, ""));
		    }
		} else {
		    res = io != null && oo == null ? 1 : -1;
		}
		if (res != 0) {
		    // For descending order the sign is flipped, so a result of 1 becomes -1.
		    if (!asd.asc) {
			res = 0 - res;
		    }
		    break;
		}
	    }

	    return res;
	}

	/**
	 * Holds the list element being sorted; it is handed back by putSortResultInList.
	 */
	private Object o;
    }
}
