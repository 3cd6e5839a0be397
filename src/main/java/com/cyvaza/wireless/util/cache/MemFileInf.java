package com.cyvaza.wireless.util.cache;

import com.cyvaza.wireless.util.conn.UrlConnect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 内存文件信息
 */
public class MemFileInf extends CacheFileInf {
	/**
	 * 初始化内存文件信息
	 * @param filename
	 * @param fresh 刷新时间(秒)
	 */
	public MemFileInf(String filename, int fresh) {
		super("memfile", filename, fresh);
	}

	/**
	 * 判断是否是http文件
	 * @param filename
	 * @return
	 */
	protected static boolean isHttpFile(String filename) {
		if (filename != null && filename.toLowerCase().startsWith("http://")) {
			return true;
		}

		return false;
	}

	/* (non-Javadoc)
	 * @see com.cyvaza.wireless.util.cache.CacheFileInf#refreshFileData(java.io.ByteArrayOutputStream, java.lang.String)
	 */
	protected String refreshFileData(ByteArrayOutputStream out, String filename) {
		if (out == null || filename == null) {
			return null;
		}
		String lastmod = null;
		if (isHttpFile(filename)) {
			lastmod = refreshHttpFileData(out, filename);
		} else {
			lastmod = refreshLocalFileData(out, filename);
		}

		// Unzipping applies to either source, based only on the name's suffix.
		if (filename.toLowerCase().endsWith(".zip")) {
			unZipFileData(out, filename);
		}
		return lastmod;
	}

	/**
	 * 解压缩操作
	 * @param out
	 * @param fileName
	 */
	private void unZipFileData(ByteArrayOutputStream out, String fileName) {
		// An empty buffer, as after a 304 or an unchanged local file, is skipped.
		if (out != null && out.size() > 0) {
			try {
				ByteArrayInputStream bin = new ByteArrayInputStream(out
						.toByteArray());
				if (bin != null) {
					try {
						ZipInputStream zis = new ZipInputStream(bin);
						if (zis != null) {
							try {
								ZipEntry entry = null;
								while ((entry = zis.getNextEntry()) != null) {
									if (entry.isDirectory()) {
										continue;
									}
									// getSize may be -1 when the size is unknown; the loop then
									// reads to the entry's end.
									long size = entry.getSize();
									byte[] b = new byte[1024];
									long allbyte = 0;
									long nbyte = 0;
									// The reset drops the archive bytes, so the buffer ends up
									// holding only this entry's content.
									out.reset();
									while ((size < 0 || allbyte < size)
											&& (nbyte = zis.read(b)) > 0) {
										out.write(b, 0, (int) nbyte);
										allbyte += nbyte;
									}
									// Only the first non-directory entry is kept.
									break;
								}
							} catch (Exception e) {
								this.log(e, fileName + " unzip failed");
							}
							try {

								zis.close();
							} catch (Exception e) {
							}
						}
					} catch (Exception e) {
					}

					try {
						bin.close();
					} catch (Exception e) {
					}
				}

			} catch (Exception e) {
			}
		}
	}

	/**
	 * 处理本地文件
	 * @param out
	 * @param filename
	 * @return
	 */
	private String refreshLocalFileData(ByteArrayOutputStream out,
			String filename) {

		String lastmod = null;
		File phTxt = new File(filename);
		// A missing file is logged and gives a null marker, so refreshData returns true but keeps
		// the old bytes.
		if (phTxt != null && phTxt.isFile() && phTxt.exists()) {
			lastmod = String.valueOf(phTxt.lastModified());
			// When the modification time equals the stored marker, nothing is read and the buffer
			// stays empty.
			if (isModified(lastmod)) {
				long t = System.currentTimeMillis();
				try {
					FileInputStream phFile = new FileInputStream(phTxt);
					if (phFile != null) {
						byte[] buf = new byte[2048];
						int bytenum = 0;
						while ((bytenum = phFile.read(buf)) > 0) {
							out.write(buf, 0, bytenum);
						}
						phFile.close();
					}
				} catch (IOException e) {
					this.log(e, filename + " read failed");
				}

				this.log("read file " + filename
						+ " time:"
						+ (System.currentTimeMillis() - t));
			}
		} else {
			this.log(filename + " can`t find");
		}

		return lastmod;
	}

	/**
	 * 处理网络文件
	 * @param out
	 * @param filename
	 * @return
	 */
	private String refreshHttpFileData(ByteArrayOutputStream out,
			String filename) {
		String msg = "can`t read";
		int result;
		byte[] buf;
		String lastmod = null;
		long t = System.currentTimeMillis();
		UrlConnect conn = new UrlConnect(filename);
		conn.setTimeout(5000, 12000);

		if (getLastModified() != null) {
			conn.addRequestHeader("If-Modified-Since", getLastModified());
		}

		conn.setCanReceiveCompressedBody();
		result = conn.connect();

		// A 304 or any status other than 200 leaves the buffer empty and the marker null.
		if (result == 304) {
			msg = "no change";
		} else if (result == 200) {
			msg = "changed";
			buf = conn.getBody();
			if (buf != null) {
				msg = "changed " + buf.length;
				try {
					out.write(buf);
				} catch (IOException e) {
				}
			}
			// The marker is null when the server sends no Last-Modified header, and then each
			// refresh counts as a change.
			lastmod = conn.getHeader("Last-Modified");
		} else {
			msg = "read error:" + result;
		}

		this.log("read httpfile " + filename
				+ " time:" + (System.currentTimeMillis() - t) + " "
				+ msg);
		return lastmod;
	}
}
