package com.cyvaza.wireless.common.mail;

import java.util.ArrayList;
import java.util.List;

/**
 * 一封邮件的附件或嵌图文件列表；由另一线程准备，各持有者用完后 subBond()
 */
public class AttFiles {
	private final List<String> files = new ArrayList<String>();
	private volatile boolean prepareOver = false;
	private int bond = 1;

	public AttFiles() {
	}

	public synchronized void addFile(String path) {
		files.add(path);
	}

	public void setPrepareOver() {
		prepareOver = true;
	}

	public boolean isPrepareOver() {
		return prepareOver;
	}

	public synchronized List<String> getFilePathList() {
		return new ArrayList<String>(files);
	}

	public synchronized void subBond() {
		if (bond > 0) {
			bond--;
		}
	}

	public synchronized void clear() {
		files.clear();
	}
}
