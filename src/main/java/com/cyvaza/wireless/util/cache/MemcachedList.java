package com.cyvaza.wireless.util.cache;

import com.cyvaza.wireless.common.config.WirelessProperties;
import com.cyvaza.wireless.util.Tools;
import net.rubyeye.xmemcached.impl.PHPMemcacheSessionLocator;
import com.cyvaza.wireless.util.config.ConfigObject;
import com.cyvaza.wireless.util.config.configer.ConfConfigInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.rubyeye.xmemcached.HashAlgorithm;
import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.impl.KetamaMemcachedSessionLocator;
import net.rubyeye.xmemcached.utils.AddrUtil;

public class MemcachedList implements ConfConfigInterface {
	/**
	 * Name used whenever a caller passes a blank key.
	 */
	public static final String	Default_Memcache_Key	= "default";

	/**
	 * refresh replaces this map as a whole, while a RemoteDefineCtrl puts entries into whichever
	 * map is current when its refresh runs.
	 */
	private Map<String, MemcachedClient> memcacheCientList = new HashMap<String, MemcachedClient>();
	/**
	 * Maps each remotely defined name to the controller that loaded it, so getMemcached can ask
	 * that controller to recheck its source.
	 */
	private Map<String, RemoteDefineCtrl> memcacheDefineCtrlList = new HashMap<String, RemoteDefineCtrl>();
	private static MemcachedList m_this = null;

	private ConfigObject m_config = null;

	private MemcachedList(String fileName){
		this.m_config = new ConfigObject(fileName);
		// Registers this object as the receiver of the parsed lines, which arrive in refresh as
		// String[] pairs.
		this.m_config.setConfConfigInterface(this, 1, "=");
	}

	public static void initMemcachedList(String fileName){
		// Only the first call creates the instance; a later call with another file name is
		// ignored.
		if (m_this == null){
			m_this = new MemcachedList(fileName);
		}
	}

	private static void checkChanged(){
		if (m_this != null){
			m_this.m_config.check();
		}
	}

	private static void checkCtrl(String key){
		if (key != null && m_this != null){
			if (m_this.memcacheDefineCtrlList.size() > 0){
				RemoteDefineCtrl ctrl = m_this.memcacheDefineCtrlList.get(key);
				if (ctrl != null){
					ctrl.m_config.check();
				}
			}
		}
	}
	
	public static MemcachedClient getMemcached(String key){
		if (m_this != null){
			checkChanged();
			// A blank key falls back to the default client without asking any remote controller to
			// recheck.
			if (!Tools.stringIsNotNull(key)){
				key = Default_Memcache_Key;
			}else{
				// The key is lowercased and trimmed for both the controller and the client lookup,
				// so " Session " finds "session".
				checkCtrl(key.toLowerCase().trim());
			}
			return m_this.memcacheCientList.get(key.toLowerCase().trim());
		}else{
			return null;
		}
	}

	public static boolean haveMemcached(String key){
		if (m_this != null){
			checkChanged();
			if (!Tools.stringIsNotNull(key)){
				key = Default_Memcache_Key;
			}

			// Unlike getMemcached, this never asks a remote controller to recheck.
			return m_this.memcacheCientList.containsKey(key.toLowerCase().trim());
		}
		return false;
	}
	
	public static boolean setToMemcached(String memcacheName,String key ,Object value,long milliseconds){
		if (Tools.stringIsNotNull(key)){
			MemcachedClient mem = getMemcached(memcacheName);
			if (mem != null){
				// A null value or a non-positive duration turns the call into a delete, so
				// setToMemcached("default", "k", null, 5000) removes k.
				if (value != null && milliseconds > 0){//add
					try{	
						mem.set(key, getSecond(milliseconds), value);
						return true;
					}catch(Exception e){
						return false;
					}
				}
				else{//delete
					try{
						mem.delete(key);
						return true;
					}
					catch(Exception e){
						return false;
					}
				}
			}
		}
		return false;
	}
	
	public static Object getFromMemcached(String memcacheName,String key){
		if (Tools.stringIsNotNull(key)){
			MemcachedClient mem = getMemcached(memcacheName);
			if (mem != null){
				try{
					return mem.get(key);
				}catch(Exception e){
					return null;
				}
			}
		}
		return null;
	}
	
	public static Map<String, Object> getFromMemcached(String memcacheName,Collection<String> keys){
		if (keys != null && keys.size() > 0){
			MemcachedClient mem = getMemcached(memcacheName);
			if (mem != null){
				try{
					// Both a failed call and a missing client give null; an empty or null
					// collection also gives null, not an empty map.
					return mem.get(keys);
				}catch(Exception e){
					return null;
				}
			}
		}
		return null;
	}
	
	public static Map<String, Object> getFromMemcached(String memcacheName,String... keys){
		if (keys != null && keys.length > 0){
			// Blank keys are dropped; if every key is blank, the empty list reaches the collection
			// overload, which returns null.
			List<String> l = new LinkedList<String>();
			for (String s:keys){
				if (Tools.stringIsNotNull(s)){
					l.add(s);
				}
			}
			return getFromMemcached(memcacheName,l);
		}
		return null;
	}
	
	/**
	 * Integer division truncates: 1500 gives 1 and 999 gives 0, which is raised to 1. The shortest
	 * expiry is therefore one second, and 0, which memcached treats as no expiry, is never passed.
	 */
	public static int getSecond(long milliseconds){
		milliseconds = milliseconds / 1000;
		if (milliseconds <= 0){
			milliseconds = 1;
		}
		return (int)milliseconds;
	}
	
	private static char[] DefaultSocketAddressSpliter = new char[] { 
		',',
		' ',
		';'};
	private static String[] toAddresses(String... addrs){

		List<String> l = new ArrayList<String>();

		for(String add:addrs){
			if (add != null){
				for (String addd:Tools.splitToUniqList(Tools.trimBlankAndReturnChar(add),DefaultSocketAddressSpliter)){
					if (Tools.stringIsNotNull(addd)){
						// The '+' to ',' swap runs after splitting, so a '+' inside one entry is
						// not itself split on.
						l.add(Tools.replaceAll(addd.trim(), "+", ","));
					}
				}
			}
		}

		if (l.size() > 0){
			String[] adds = new String[l.size()];
			l.toArray(adds);	
			return adds;
		}


		// Returns null when no entry is non-blank; createMemcachedClient then returns null as
		// well.
		return null;
	}

	public static MemcachedClient createMemcachedClient(boolean isPhpMemcache,String... addrs){

		addrs = toAddresses(addrs);

		if (addrs != null){
			try{
				String address = "";
				int[] weight = new int[addrs.length];
				for (int i=0;i<addrs.length;i++){
					if (address.length() > 0){
						address+=" ";
					}
					// Entries are joined with single spaces, and each server gets the same weight
					// of 1.
					address+=addrs[i];
					weight[i] = 1;
				}

				XMemcachedClientBuilder builder = new XMemcachedClientBuilder(AddrUtil.getAddressMap(address.trim()),weight);


				// Names starting with "php_" get the PHP-compatible locator with CRC32 hashing;
				// all others get Ketama consistent hashing.
				if (isPhpMemcache){
					PHPMemcacheSessionLocator loc = new PHPMemcacheSessionLocator();    
					loc.setHashAlgorighm(HashAlgorithm.CRC32_HASH);       
					builder.setSessionLocator(loc);
				}else{
					builder.setSessionLocator(new KetamaMemcachedSessionLocator());
				}



				builder.setFailureMode(true);
				int poolSize = WirelessProperties.S().getInt("memcache.connection.poolsize",0);
				// The configured pool size is raised to at least 2, including when the setting is
				// absent (default 0).
				if ( poolSize < 2) {poolSize = 2;};                 // 设置连接池大小
				builder.setConnectionPoolSize(poolSize);

				if(Tools.isDebug){
					builder.setConnectTimeout(1000);                // 连接超时时间(毫秒)
					builder.setOpTimeout(WirelessProperties.S().getInt("memcache.connection.optimeout",3000));                       // 读操作超时时间(毫秒)
				} else {
					builder.setConnectTimeout(1000);                // 连接超时时间(毫秒)
					builder.setOpTimeout(WirelessProperties.S().getInt("memcache.connection.optimeout",1000));                       // 读操作超时时间(毫秒)
				}

				// Any build failure prints the stack trace and falls through to return null.
				return builder.build();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}

	public void refresh(List lines) {

		Map<String, MemcachedClient> mem = new HashMap<String, MemcachedClient>();

		MemcachedClient memcacheCient = null;


		List<String[]> remoteList = new LinkedList<String[]>();
		for (String[] conf:(List<String[]>)lines){
			if (Tools.arrayIsNotNull(conf, 2)){
				// The name is normalized in place, so the caller's array is changed too.
				conf[0] = conf[0].toLowerCase().trim();
				if (conf[1].startsWith("http://")){
					remoteList.add(conf);
					continue;
				}
				
				// For a duplicate name, the first line that yields a client wins.
				if (!mem.containsKey(conf[0])){
					try {
						memcacheCient = createMemcachedClient(conf[0].startsWith("php_"),conf[1]);

						if (memcacheCient != null) {
							mem.put(conf[0], memcacheCient);
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		Map<String, MemcachedClient> oldmem = this.memcacheCientList;
		// The new map is published before the remote controllers are created, so whatever they add
		// lands in it and not in the map about to be shut down.
		this.memcacheCientList = mem;
		
		
		if (remoteList.size() > 0){
			for (String[] conf:remoteList){
				// The controller keeps itself reachable by registering in memcacheDefineCtrlList
				// when its refresh runs.
				new RemoteDefineCtrl(conf[0], conf[1], conf[0].startsWith("php_"));
			}
		}
		
		if (oldmem != null){
			if (oldmem.size() > 0){
				for (MemcachedClient c:oldmem.values()){
					try{
						// Shutdown errors are swallowed so that each old client still gets its
						// shutdown call.
						c.shutdown();
					}catch (Exception e){
					}
				}
				oldmem.clear();
			}
			oldmem = null;
		}
	}

	private class RemoteDefineCtrl implements ConfConfigInterface{

		private RemoteDefineCtrl(String name,String url,boolean isPhpMemcache){
			this.name = name;
			this.url = url;
			this.isPhpMemcache = isPhpMemcache;

			m_config = new ConfigObject(url);
			m_config.setFreshTime(60);
			m_config.setConfConfigInterface(this, 1, "=");
		}

		private String name;
		private String url;
		
		private List oldLines;
		private boolean isPhpMemcache;

		private ConfigObject m_config = null;

		public void refresh(List lines) {
			// A null or empty list keeps the current clients untouched.
			if (lines != null && lines.size() != 0){
				// The new list is compared pair by pair with the previous one, in order and
				// ignoring case; an identical list causes no rebuild.
				if (this.oldLines != null && this.oldLines.size() == lines.size()){
					boolean same = true;
					for (int i=0 ;i<lines.size();i++){
						if (!((String[])lines.get(i))[0].equalsIgnoreCase(((String[])oldLines.get(i))[0]) || 
								!((String[])lines.get(i))[1].equalsIgnoreCase(((String[])oldLines.get(i))[1])){
							same = false;
							break;
						}
					}
					if (same){
						return;
					}
				}
					
				
				this.oldLines = lines;
				MemcachedClient memcacheCient = null;
				MemcachedClient oldMemcacheCient = null;
				for (String[] s:(List<String[]>)lines){
					s[0] = s[0].toLowerCase().trim();
					// Registering here lets getMemcached ask this controller to recheck when the
					// name is looked up.
					memcacheDefineCtrlList.put(s[0], this);
					try{
						memcacheCient = createMemcachedClient(this.isPhpMemcache,s[1]);
						if (memcacheCient != null) {
							// The old client under this name is shut down only after its
							// replacement is already in the map.
							oldMemcacheCient = memcacheCientList.get(s[0]);
							memcacheCientList.put(s[0], memcacheCient);
							if (oldMemcacheCient != null){
								oldMemcacheCient.shutdown();
							}
						}
					}
					catch (Exception e){
						e.printStackTrace();
					}

				}
			}
		}

	}
}
