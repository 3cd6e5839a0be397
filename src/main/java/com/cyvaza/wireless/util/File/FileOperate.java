/*
 * Static helpers for file-system work: recursive copy and delete of directory trees, byte-level
 * file copy, read and write, path and name splitting, and size and time queries. The class also
 * cleans config-style line lists and passes cached-file lookups to the MemFileList singleton.
 * Failures are reported through false, null or 0 rather than thrown. The recursive directory
 * methods build child paths by string concatenation after making sure the parent path ends in "/".
 * copyDirectory and deleteDirectory combine per-entry results with &=, so one failure marks the
 * whole call false while the walk continues.
 */
package com.cyvaza.wireless.util.File;

import com.cyvaza.wireless.util.JavaTools;
import com.cyvaza.wireless.util.cache.MemFileList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jdom.Document;

/**
 * 文件操作类。<br>
 * <br>
 * 实现跟文件操作相关的方法封装
 * 
 */
public class FileOperate {
    
    /**
     * 一个Kb 有多少字节, 值为: 1024;
     */
    private static final long FileLengthKByte = 1024;

    /**
     * 一个Mb 有多少字节, 值为: 1048576;
     */
    private static final long FileLengthMByte = 1048576;
    
    /**
     * 一个Gb 有多少字节，值为: 1073741824;
     */
    private static final long FileLengthGByte = 1073741824;    
        
    /**
     * 禁止实例化
     */
    private FileOperate() {
    }
    
    /**
     * 文件夹复制
     * 未实现覆盖不同日期的功能。
     * src 和 to 末尾没有 / 时会自动补上。
     * 
     * @param srcdir 来源文件夹
     * @param destdir 目地文件夹
     * @return
     */
    public static boolean copyDirectory(String srcdir, String destdir) {
        boolean ok = true;
        // The trailing slash makes the prefix test below exact. For example, "/a" and "/ab" become
        // "/a/" and "/ab/", and "/ab/" does not start with "/a/", so a sibling is not mistaken for
        // a subfolder.
        if (!srcdir.endsWith("/")) {
            srcdir += "/";
		}
        if (!destdir.endsWith("/")) {
            destdir += "/";
        }
        // Copying a folder onto itself returns true without touching anything.
        if (srcdir.equals(destdir) ) {
            return ok;
        }
        // When the destination lies inside the source, no subfolder is recursed into at all. Only
        // the files directly in the source are copied, which stops the copy from descending into
        // its own output.
        boolean issub = destdir.startsWith(srcdir);
        File f = new File(destdir);
        
        if (f != null) {
        	// The destination is created before any copying, and the mkdirs result is not checked.
        	// If creation fails, it shows up as copyFile returning false.
        	f.mkdirs();
        } else {
            return false;
        }
        File sf = new File(srcdir);
        // A source that is not an existing directory leaves ok true. So does an empty source,
        // though the destination folder has still been created.
        if (sf.isDirectory() && sf.exists()) {
            File[] flist = sf.listFiles();
            if (flist != null && flist.length > 0) {
                String name = null;
                for (int i = 0; i < flist.length; i ++) {
                    name = flist[i].getName();
                    if (flist[i].isDirectory()) {
                        // 如果目地文件夹是源文件夹的子文件夹，要避免不受控制的递归调用。
                        if (! issub) {
                            // Each child copy is combined into ok with &=. A failure makes the
                            // result false, but the remaining entries are still copied.
                            ok &= copyDirectory(srcdir + name, destdir + name);
                        }
                    } else {
                        ok &= copyFile(srcdir + name, destdir + name);
                    }
                }
            } else {
                return ok;
            }
        }
        
        return ok;
    }
    
    /**
     * 复制文件
     * 
     * @param src 原文件
     * @param to 目标文件
     * @return 是否成功
     */
    public static boolean copyFile(String src, String to) {
        // Either path being null returns false without opening anything.
        if (src != null && to != null) {
            try {
                FileInputStream srcfile = new FileInputStream(src);
                if (srcfile != null) {
                    boolean ok = false;
                    // Opening the target creates or truncates it. A missing parent folder makes
                    // the constructor throw, and the catch turns that into false.
                    FileOutputStream tofile = new FileOutputStream(to);
                    if (tofile != null) {
                        byte[] buffer = new byte[2048];
                        int num = 0;
                        // read returns -1 at end of file, so the > 0 test ends the loop there.
                        // Each chunk is at most the 2048-byte buffer.
                        while ((num = srcfile.read(buffer)) > 0) {
                            tofile.write(buffer, 0, num);
                        }
                        tofile.close();
                        ok = true;
                    }
                    srcfile.close();
                    
                    File fsrc = new File(src);
                    File fto = new File(to);
                    if (fsrc.isFile() && fto.isFile()) {
                        // The source's modification time is copied after both streams are closed.
                        // Setting it earlier could be overwritten by the final write.
                        fto.setLastModified(fsrc.lastModified());
                    }
                    
                    return ok;
                }
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }
    
    
    /**
     * 创建目录，支持多层目录
     * 
     * @param path 目录路径
     * @return 是否成功
     */
    public static boolean createDirectorys(String path) {
		File f = new File(path);
        // An existing path returns true without checks, whether it is a folder or a file.
        if (f != null && ! f.exists()) {
            return f.mkdirs();
        }
        return true;
    }
    
    /**
     * 创建文件所在的目录
     * 
     * @param filename 绝对路径文件名
     * @return 是否成功
     */
    public static boolean createDirectorysOfTheFile(String filename) {
    	// A name with no separator, or one whose only separator is at index 0, gives a null path
    	// and so false.
    	String path = getFilePath(filename);
        if (path != null) {
        	return createDirectorys(path);
        }
        return false;
    }
        
    /**
     * 检测文件名的路径（即文件所在目录）
     * 
     * @param filename 文件名 如：/cc/dd/a.txt 或 c:\a.txt
     * @return 返回目录路径，以 / 结束 如：/cc/dd/ 或 c:/ 
     */
    public static String getFilePath(String filename) {
        if (filename != null) {
            // The later of '/' and '\\' is used, so mixed separators work. For "c:\\a.txt", npos
            // is 2 and the result is "c:/". For "/a.txt", npos is 0, which fails the > 0 test, so
            // the result is null.
            int npos = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
            if (npos > 0) {
                return filename.substring(0, npos) + "/";
            }
        }
        return null;
    }
    
    /**
     * 目录重命名，支持多层目录
     * 
     * @param path 
     * @param pathto
     * @return
     */
    public static boolean renameDirectory(String path, String pathto) {
        File f = new File(path);
        File f2 = new File(pathto);
        // Only an existing source folder is renamed. The result is File.renameTo's, which is false
        // when the rename cannot be done.
        if (f != null && f.isDirectory() && f2 != null) {
            return f.renameTo(f2);
        }
        
        return false;
    }
    
    /**
     * 删除目录
     * 
     * @param path 要删除的目录
     * @return 是否删除成功，false 有可能存在文件删除不成功的情况，也就是失败了。
     */
    public static boolean deleteDirectory(String path) {
        boolean ok = false;
        if (path != null) {
            // The slash is added so that child paths can be joined by plain concatenation in the
            // loop.
            if (!path.endsWith("/")) {
				path += "/";
			}
            File f = new File(path);
            // A null path, or one that is not an existing folder, returns false.
            if (f != null && f.isDirectory() && f.exists()) {
                ok = true;
                File[] flist = f.listFiles();
                if (flist != null && flist.length > 0) {
                    for (int i = 0; i < flist.length; i ++) {
                        if (flist[i].isDirectory()) {
                            // Subfolders are emptied and removed recursively before their parent.
                            // Each result is combined into ok with &=, so one failure makes the
                            // whole call false.
                            ok &= deleteDirectory(path + flist[i].getName());
                        } else {
                            ok &= flist[i].delete();
                        }
                    }
                }
                // The folder itself goes last, because File.delete refuses a folder that still has
                // entries.
                ok &= f.delete();
            } else {
                return ok;
            }
        }
               
        return ok;
    }
    
    /**
     * 删除一个文件。只能删除文件。不能删除文件夹。
     * @param filename 要删除的文件
     * @return 是否删除成功
     */
    public static boolean deleteFile(String filename) {
        File f = new File(filename);
        // Folders are rejected here, so deleteDirectory is the only way to remove one.
        if (f != null && f.isFile() && f.exists()) {
            return f.delete();
        }
        
        return false;
    }

    /**
     * 判断文件夹或文件是否存在
     * 
     * @param filename 文件名或文件夹路径
     * @return
     */
    public static boolean fileExists(String filename) {
    	// Names that JavaTools.stringIsNotNull rejects give false without touching the file
    	// system.
    	if (JavaTools.stringIsNotNull(filename)) {
            File f = new File(filename);
            if (f != null && f.exists()) {
                return true;
            }
            return false;
    	} else {
    		return false;
    	}
    }
    
    /**
     * 取得一个文件的大小，当不是文件或文件不存在的时候，返回 0。
     * 
     * @param filename
     * @return 文件的字节数
     */
    public static long getFileLength(String filename) {
    	File f = new File(filename);
    	// A folder or a missing path gives 0, the same as an empty file.
    	if (f != null && f.isFile() && f.exists()) {
    		return f.length();
    	} else {
    		return 0;
    	}
    }
    
    /**
     * 文件尺寸带计量单位。<br>
     * 自动适配 G、M、K、B。<br>
     * 识别方式：<br>
     * 1073741824 = 1024 * 1024 * 1024 认为是GByte，即G<br>
     * 1048576 = 1024 * 1024 认为是MByte，即M<br>
     * 1024 认为是KByte，即K<br>
     * 以上为否则，认为是Byte。对于不是文件或不存在的文件则返回0。<br>
     *  
     * @param filename
     * @return
     */
    public static String getFileLengthHuman(String filename) {
    	long l = FileOperate.getFileLength(filename);
    	if (l > 0) {
    		// The comparisons are strict, so exactly 1024 bytes falls to the byte branch and shows
    		// as bytes. For 1536 bytes, 1536/1024 = 1.5 is formatted and " K" is appended.
    		if (l > FileOperate.FileLengthGByte) {
    			return JavaTools.formatNumberString(l / (double)FileOperate.FileLengthGByte, 0, 1) + " G";
    		} else if(l > FileOperate.FileLengthMByte) {
    			return JavaTools.formatNumberString(l / (double)FileOperate.FileLengthMByte, 0, 1) + " M";
    		} else if(l > FileOperate.FileLengthKByte) {
    			return JavaTools.formatNumberString(l / (double)FileOperate.FileLengthKByte, 0, 1) + " K";
    		} else {
    			return JavaTools.formatNumberString(l, 0, 1) + " B";
    		}
    	} else {
    		// A size of 0 gives "0" with no unit. This covers an empty file, a folder and a
    		// missing file alike.
    		return "0";
    	}
    }
    
    
    /**
     * 取文件的最后修改时间
     * 
     * @param filename
     * @return 如果文件不存在或不是文件，返回0
     */
    public static long getFileTime(String filename) {
    	File f = new File(filename);
    	// Missing files and folders give 0, which FileTime treats as "no version".
    	if (f != null && f.isFile() && f.exists()) {
    		return f.lastModified();
    	} else {
    		return 0;
    	}
    }
    
    /**
     * 取内存缓存中的 Bytes
     * 
     * @param filename 相对于Web文件夹路径的文件名，如：/WEB-INF/data/art_channel.xml
     * @return 返回bytes
     */
    public static byte[] getCacheFileBytes(String filename) {
    	// Looks the name up in the MemFileList singleton instead of the disk.
    	return MemFileList.getInstance().getBytes(filename);
    }
    
    /**
     * 获取内存中缓存的 xml.Doument
     * 
     * @param filename 相对于Web文件夹路径的文件名，如：/WEB-INF/data/art_channel.xml
     * @return xml.Doument 如果找不到返回null
     */
    public static Document getCacheXmlDoc(String filename) {
        return MemFileList.getInstance().getXmlDocument(filename);
    }
    
    /**
     * 获取内存中缓存的 xml.Doument
     * 
     * @param filename 相对于Web文件夹路径的文件名，如：/WEB-INF/data/art_channel.xml
     * @return xml.Doument 如果找不到返回null
     */
    public static org.dom4j.Document getCacheXml4jDoc(String filename) {
        return MemFileList.getInstance().getXml4jDocument(filename);
    }
    
    /**
     * 按行取得内存缓存的文件内容
     * 
     * @param filename
     * @param encode
     * @return 
     */
    public static String[] getCacheFileLines(String filename, String encode) {
        byte[] buf = getCacheFileBytes(filename);
        
        if (buf != null && buf.length > 0) {
            String strbuf = null;

            // A null or unsupported encoding falls back to the platform default charset on the
            // next lines.
            if (encode != null) {
                try {
                    strbuf = new String(buf, encode);
                } catch (UnsupportedEncodingException e) {
                    strbuf = null;
                }
            }
            if (strbuf == null) {
                strbuf = new String(buf);
            }
            
            // Removing '\r' first makes CRLF and LF files split into the same lines.
            strbuf = JavaTools.removeAll(strbuf, "\r");
            
            // The regex matches a newline. String.split drops trailing empty strings, so a final
            // newline adds no empty last line.
            return strbuf.split("\\\n");
        }
        return null;
    }
    
    /**
     * 按行取得文件内容，且屏蔽注释
     * 
     * @param filename
     * @param encode
     * @return
     */
    public static String[] getCacheFileConfigLines(String filename, String encode) {
        // Lines are trimmed, and blank lines, lines starting with '#' and duplicates are removed
        // by toConfigLines.
        return toConfigLines(getCacheFileLines(filename, encode));
    }
    
    
    /**
     * 读取文件内容
     * 
     * @param filename 文件名
     * @return 文件的字节码
     */
    public static byte[] getFileBytes(String filename) {
    	
    	// A name rejected by JavaTools.stringIsNotNull returns null at once.
    	if (JavaTools.stringIsNotNull(filename)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            
            try {
                FileInputStream phFile = new FileInputStream(filename);
                if (phFile != null) {
                    byte[] buf = new byte[2048];
                    int bytenum = 0;
                    // Exceptions during open or read are swallowed. Bytes read before a failure
                    // are kept and returned.
                    while ((bytenum = phFile.read(buf)) > 0) {
                        out.write(buf, 0, bytenum);
                    }
                    phFile.close();
                    out.flush();
                } 
            } catch (Exception e) { }
            
            try {
                out.close();
            } catch (Exception e) { }
            
            // An empty file and an unreadable file both give null, never an empty array.
            if (out.size() > 0) {
                return out.toByteArray();
            } 
            return null;
		} 
		return null;
    }
    
    /**
     * 写入到文件
     * @param filename
     * @param data
     * @return
     */
    public static boolean writeToFile(String filename, byte[] data) {
    	// Overwrites any existing content, since append is false.
    	return writeToFile(filename, data, false);
    }
    
    /**
     * 写入到文件
     * @param filename
     * @param data
     * @param append
     * @return
     */
    public static boolean writeToFile(String filename, byte[] data, boolean append) {
    	boolean ok = false;
    	if (JavaTools.stringIsNotNull(filename) && data != null) {
    		try {
                // The parent folder is not created here. A missing folder makes this constructor
                // throw, and the exception is printed and the method returns false.
                FileOutputStream out = new FileOutputStream(filename, append);
                    
                try {
                    out.write(data);
                    // ok is set once write succeeds, so a later failure in close still returns
                    // true.
                    ok = true;
                } catch (Exception e) {
					e.printStackTrace();
				}
                try {
                    out.close();
                } catch (Exception e) {
					e.printStackTrace();
                }
            } catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	
    	return ok;
    }
    
	/**
	 * 去掉文本行中的空行和注释行，去重后返回为字符串数组。
	 * 要求：注释必须在行的最前方的位置开始
	 * 
	 * @param lines 文本行
	 * @return 格式化后的配置文本行。
	 */
    public static String[] toConfigLines(String[] lines) {
    	if (lines != null) { 
    		// LinkedHashSet drops repeated lines and keeps the order in which each line first
    		// appeared.
    		Set<String> s = new LinkedHashSet<String>();
    	    for (int i = 0 ; i < lines.length; i ++) {
    	        if (! StringUtils.isBlank(lines[i])) {
    	            // Trimming writes back into the caller's array, so the input is changed as
    	            // well.
    	            lines[i] = lines[i].trim();
    	            // The '#' test runs after trimming, so an indented comment line is also
    	            // dropped.
    	            if (! lines[i].startsWith("#")) {
                        s.add(lines[i]);
    	            }
    	        }
    	    }
    	    // If nothing survives, null is returned rather than an empty array. For example, {" a
    	    // ", "#x", "", "a", "b"} becomes {"a", "b"}.
    	    lines = null;
            if (s.size() > 0) {
                lines = new String[s.size()];
                s.toArray(lines);
            }
    	}
	    return lines;
    }
    
    /**
     * 取文件名，支持相对路径。
     * @param fileName 如：/xrt_goooop/aa/bb.gg 或 c:\xfg\cc\ff.js
     * @return 上面例子结果是 bb.gg 和 ff.js
     */
    public static String getFileName(String fileName) {
    	if (fileName != null) {
    		// A forward slash wins over a backslash. "c:\\x/cc\\ff.js" gives "cc\\ff.js", and a
    		// name with no separator is returned unchanged.
    		int npos = fileName.lastIndexOf('/');
    		if (npos < 0) {
    			npos = fileName.lastIndexOf('\\');
    		}
    		if (npos >= 0) {
    			fileName = fileName.substring(npos + 1);
    		}
    	}
    	return fileName;
    }
    
    /**
     * 取文件扩展名
     * @param fileName 文件名或路径
     * @return
     */
    public static String getFileExtName(String fileName) {
        if (fileName != null) {
            int npos = fileName.lastIndexOf('.');
            // npos must be above 0, so ".bashrc" and a name with no dot come back whole. A dot
            // inside a folder name is also found, so "/a.b/c" gives "b/c".
            if (npos > 0) {
                fileName = fileName.substring(npos + 1);
            }
        }
        return fileName;
    }
    
    /**
     * 取文件的行
     * @param fileName
     * @param encode
     * @return
     */
    public static String[] getFileLines(String fileName, String encode) {
        byte[] b = getFileBytes(fileName);
        if (b != null && b.length > 0) {
            String body = null;
            // An encoding that fails to decode falls back to the platform default charset rather
            // than giving up.
            if (encode != null) {
                try {
                    body = new String(b, encode);
                } catch (Exception e) {
                    body = new String(b);
                }
            } else {
                body = new String(b);
            }
            
            if (JavaTools.stringIsNotNull(body)) {
                // Line splitting is left to JavaTools.splitToLines. An empty result becomes null.
                String[] lines = JavaTools.splitToLines(body);
                if (lines != null && lines.length > 0) {
                    return lines;
                }
            }
        }
        return null;
    }
    
    /**
     * 当Server结束的时候，自动删除该文件.
     * @param fileName
     */
    public static void setToTempFile(String fileName) {
    	if (JavaTools.stringIsNotNull(fileName)) {
            File f = new File(fileName);
            if (f.isFile() && f.exists()) {
                // Only existing regular files are registered. They are deleted when the JVM exits
                // normally.
                f.deleteOnExit();
            }
    	}
    }
}
