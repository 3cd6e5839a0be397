/*
 * Answers membership queries for a large set of phone numbers read from a text file, one number
 * per line. refreshData builds a ten-way digit tree in which each number, minus its first
 * character, becomes a path of child nodes, and isIn walks that same path for a query. The file is
 * reread only when its modification time changes. The new tree is then swapped into m_tree in one
 * assignment, and the old tree is taken apart by breakTree.
 */
package com.cyvaza.wireless.util.mobile;

import com.cyvaza.wireless.util.File.FileOperate;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.cache.CacheItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 缓存多个手机号时使用 Nary逆向树的方式缓存，节省空间
 */
public class LargeMobileList extends CacheItem
{
	private NTree m_tree;
	/**
	 * Number of nodes created during the last rebuild, not counting the root.
	 */
	private long m_NTreeNum;
	private String m_file;
	/**
	 * Modification time of the file when it was last loaded; it starts at 0 and is compared on
	 * every refresh.
	 */
	private long m_lastFileTime;
	private LargeMobileList(String file)
	{
		super("LargeMobileList", file);
		m_file = file;
		setTimeOut(60 * 1000);
		checkTimeout();
	}
	
	/**
	 * Returns null when the file does not exist, so callers must check the result.
	 */
	public static LargeMobileList newInstance(String file)
	{
		if (FileOperate.fileExists(file)) {
			return new LargeMobileList(file);
		}
		return null;
	}
	
	public boolean isIn(String mobile)
	{
		if(Tools.isMobileNum(mobile))
		{
			checkTimeout();
			// Reads m_tree once into a local, so a refresh that swaps trees cannot change the tree
			// partway through the walk.
			NTree mt = m_tree;
			if (mt != null) {
				mobile = mobile.substring(1);
				int c = 0;
				int i = 0;
				for (i = 0; i < mobile.length(); ++i) {
					// The low four bits of an ASCII digit give its value; for example '7' (0x37)
					// selects child 7 of the ten slots.
					c = mobile.charAt(i) & 0x0f;
					if (mt.m_child == null) {
						return false;
					}
					if (mt.m_child[c] == null) {
						return false;
					}
					mt = mt.m_child[c];
				}
				return true;
			}
		}
		return false;
	}
	
	protected boolean dataIsOK() {
		if(m_tree != null)
		{
			return true;
		} else {
			return false;
		}
	}

	protected boolean refreshData() {
		if (m_file != null) {
			setLastFreshtime();
			File f = new File(m_file);
			if (f.exists() && f.isFile()) {
				// An unchanged timestamp skips the reload and makes the method return false.
				if (m_lastFileTime != f.lastModified()) {
					m_lastFileTime = f.lastModified();
					long t = System.currentTimeMillis();
					NTree tree = new NTree();
					FileInputStream fin;
					try {
						fin = new FileInputStream(f);
						InputStreamReader inr = new InputStreamReader(fin);
						BufferedReader br = new BufferedReader(inr);
						try {
							String str;
							int i = 0;
							int c = 0;
							NTree mt = tree;
							m_NTreeNum = 0;
							while ((str = br.readLine()) != null) {
								str = str.trim();
								if (Tools.isMobileNum(str)) {
									str = str.substring(1);
									mt = tree;
									c = 0;
									for (i = 0; i < str.length(); ++i) {
										c = str.charAt(i) & 0x0f;
										if (mt.m_child == null) {
											mt.m_child = new NTree[NTree.N];
										}
										if (mt.m_child[c] == null) {
											mt.m_child[c] = new NTree();
											m_NTreeNum++;
										}
										mt = mt.m_child[c];
									}
								}
							}
						} catch (IOException e) {}
						try {
							br.close();
						} catch (IOException e) {}
						try {
							inr.close();
						} catch (IOException e) {}
						try {
							fin.close();
						} catch (IOException e) {}
					} catch (FileNotFoundException e) {
						log("文件未找到|" + m_file);
					}
					// The new tree replaces the old one even when the file could not be opened; in
					// that case the new tree is an empty root.
					NTree oldTree = m_tree;
					m_tree = tree;
					if (oldTree != null) {
						breakTree(oldTree);
					}
					log("文件更新完毕|" + m_file + "|" + (System.currentTimeMillis() - t));
					return true;
				} else {
					log("文件未改变|" + m_file);
				}
			} else {
				log("error|文件未找到|" + m_file);
			}
		}
		return false;
	}
	
	/**
	 * Depth first, nulls every child link of a tree that is no longer referenced by m_tree.
	 */
	private void breakTree(NTree tree) {
		if (tree != null && tree.m_child != null) {
			if (tree.m_child.length > 0) {
				int i = 0;
				for (i = 0; i < tree.m_child.length; ++i) {
					if (tree.m_child[i] != null) {
						breakTree(tree.m_child[i]);
						tree.m_child[i] = null;
					}
				}
			}
			tree.m_child = null;
		}
	}

	private class NTree
	{
		private final static int N = 10;
		private NTree[] m_child;
	}
}
