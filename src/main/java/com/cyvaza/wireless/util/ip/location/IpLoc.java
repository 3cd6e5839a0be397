package com.cyvaza.wireless.util.ip.location;

import com.cyvaza.wireless.util.JavaTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * IpLoc:IP库基类，装载IP段(add/over)，按起始IP二分查找(find)<br>
 */
public class IpLoc {

	/**
	 * 装载中的IP段
	 */
	private List<IPLocation> m_loading = new ArrayList<IPLocation>();
	/**
	 * 已装载完成并按起始IP排序的IP段
	 */
	private volatile IPLocation [] m_list = null;

	public IpLoc () {}

	protected void add ( long ipFrom, long ipTo, String country, String area ) {
		if (ipFrom >= 0 && ipTo >= ipFrom) {
			m_loading.add(new IPLocation(ipFrom, ipTo, country, area));
		}
	}

	protected void add ( String ipFrom, String ipTo, String country, String area ) {
		long from = JavaTools.getIpNum(ipFrom);
		long to = JavaTools.getIpNum(ipTo);
		if (from >= 0 && to >= 0) {
			add(from, to, country, area);
		}
	}

	protected void over () {
		List<IPLocation> list = m_loading;
		m_loading = new ArrayList<IPLocation>();
		Collections.sort(list, new Comparator<IPLocation>() {
			public int compare ( IPLocation a, IPLocation b ) { return Long.compare(a.ipFrom, b.ipFrom); }
		});
		m_list = list.toArray(new IPLocation[list.size()]);
	}

	public IPLocation find ( String ip ) {
		long n = JavaTools.getIpNum(ip);
		IPLocation [] list = m_list;
		if (n < 0 || list == null || list.length == 0) {
			return null;
		}
		//最后一个 ipFrom <= n 的IP段
		int lo = 0, hi = list.length - 1, found = -1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			if (list[mid].ipFrom <= n) {
				found = mid;
				lo = mid + 1;
			} else {
				hi = mid - 1;
			}
		}
		return (found >= 0 && n <= list[found].ipTo) ? list[found] : null;
	}

	/**
	 * IPLocation:一条IP段记录<br>
	 */
	public static class IPLocation {
		public final long ipFrom;
		public final long ipTo;
		public final String country;
		public final String area;

		public IPLocation ( long ipFrom, long ipTo, String country, String area ) {
			this.ipFrom = ipFrom;
			this.ipTo = ipTo;
			this.country = country;
			this.area = area;
		}

		public String getArea () { return area; }

		public String toString () { return country + " " + area; }
	}
}
