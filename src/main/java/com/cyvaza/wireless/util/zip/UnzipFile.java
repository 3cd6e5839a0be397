/*
 * Reads a zip archive one entry at a time for extraction. The constructor opens a ZipInputStream,
 * choosing the entry-name charset by file extension, and derives a folder prefix from the file
 * name. Callers loop on nextName to advance, then use isDirectory, getFileInputStream or
 * SaveToFile on the current entry; all of them share the one stream and entry field. closeFile or
 * deleteZipFile ends use.
 */
package com.cyvaza.wireless.util.zip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipFile {
    /**
     * Copy buffer of 4 KB, shrunk for smaller entries.
     */
    private static final int BUFFERSIZE = 4*1024;    
    private  ZipInputStream  zis  = null;
    private  ZipEntry  entry = null;
    private String m_filename=null;
    /**
     * Prefix stripped from entry names: the text between the last '-' and the last '.' of the file
     * name plus '/'. For example, "upload-site.zip" gives "site/".
     */
    private String m_beginpath=null;
    public UnzipFile(String filename) {
        m_filename = filename;
        String encode = "UTF-8";
        // Only names ending in ".zip" use GB2312 for entry names; others use UTF-8. The match is
        // case-sensitive, so ".ZIP" uses UTF-8.
        if (m_filename.endsWith(".zip")) {
            // 如果文件是.zip结尾则解码用 gb2312
            encode = "GB2312";
        }
        try {
            FileInputStream fis = new FileInputStream(filename );
            zis = new ZipInputStream(
                    new BufferedInputStream(fis), Charset.forName(encode));
        } catch (Exception e) {
            e.printStackTrace();
            // On failure zis stays null, so nextName returns null and no prefix is set.
            return;
        }
        
        try { 
            // Re-decodes the name's platform-default bytes as UTF-8; any failure keeps the name as
            // it was.
            filename = new String(filename.getBytes(),"UTF-8");
        } catch (Exception ee){}
        //找到父路径- tempfolder
        int npos=filename.lastIndexOf("-");
        int npos2=filename.lastIndexOf(".");
        if ((npos>=0)&&(npos2>=0)) {
            m_beginpath = filename.substring(npos+1,npos2)+"/";
        }
    }
    
    public String getBeginPath() {
        if (m_beginpath!=null) {
            return m_beginpath;
        }
        return "";
    }
    
    public void closeFile() {
        entry = null;
        if (zis!=null) {
            try {
                zis.close();
            } catch (Exception e) {}
            zis = null;
        }
    }
    
    
    /**
     * Advances to the next entry and returns its name. It returns null when the archive is
     * exhausted or never opened, and "" when reading fails. Directory names always end in '/'.
     */
    public String nextName() {
        String name = null;
        if (zis!=null) {
            try {
                entry = zis.getNextEntry();
                if (entry != null) {
                    name = entry.getName();
                    if (entry.isDirectory()) {
                        if (!name.endsWith("/")) {
                            name = name + "/";
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                name = "";
            }
        }
        if ((name!=null)&&(m_beginpath!=null)) {
            //去前面 tempfolder
            int npos=name.lastIndexOf(m_beginpath);
            if (npos>=0) {
                npos+=m_beginpath.length();
                name=name.substring(npos);
            }
        }
        if ((name!=null)&&(name.length()>0)) {
            name = entryPath(name);
        }
        return name;
    }
    
    /**
     * Splits on '/' or '\', drops empty, "." and ".." segments, and rejoins with '/', keeping a
     * trailing '/' for directories. For example, "\a\..\b/./c/" becomes "a/b/c/".
     */
    private static String entryPath(String name) {
        boolean dir = name.endsWith("/") || name.endsWith("\\");
        StringBuilder sb = new StringBuilder();
        for (String part : name.split("[/\\\\]")) {
            if (part.length()==0 || part.equals(".") || part.equals("..")) {
                continue;
            }
            if (sb.length()>0) {
                sb.append('/');
            }
            sb.append(part);
        }
        if (dir && sb.length()>0) {
            sb.append('/');
        }
        return sb.toString();
    }
    
    public boolean isDirectory() {
        if (entry!=null) {
            return entry.isDirectory();
        }
        return false;
    }
    
    /**
     * Returns the shared stream positioned at the current entry's data; reading it consumes that
     * entry, and closing it closes the whole archive.
     */
    public InputStream getFileInputStream() {
        return zis;
    }
    
    public void SaveToFile(String fullpathname) {
        if (entry!=null) {
            if (entry.isDirectory()) {
                createDir(fullpathname);
            } else {
                // Splits at the last '/' or else the last '\'; a separator at index 0 creates no
                // parent directory.
                int npos = fullpathname.lastIndexOf("/");
                if (npos<0) {
                    npos = fullpathname.lastIndexOf("\\");
                }
                if (npos>0) {
                    String path  = fullpathname.substring(0 ,npos+1);
                    createDir(path);
                }
                
                int count=0; 
                int buffersize = BUFFERSIZE;
                // getSize is -1 when unknown. The buffer shrinks only for known sizes between 1
                // and 4095, so a 100-byte entry uses a 100-byte buffer.
                if (buffersize>entry.getSize()) {
                    if (entry.getSize()>0) {
                        buffersize = (int)entry.getSize();
                    }
                }
                
                byte data[] = new byte[buffersize];
                try {
                    FileOutputStream fos = new FileOutputStream(fullpathname);
                    // ZipInputStream.read returns -1 at the end of the current entry, which ends
                    // the copy.
                    while( (count = zis.read(data, 0, buffersize)) > 0) {
                        fos.write(data, 0, count);
                    }
                          
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
            }
        }
    }
    
    @Override
    protected void finalize() {
        // Closes the stream if the object is collected without closeFile having been called.
        closeFile();
    }
    
    private void createDir(String path) {
        File f = new File(path);
        if (f!=null) {
            if (!f.isDirectory()) {
                f.mkdirs();
            }
        }
    }
    
    /**
     * Closes the stream first, then deletes the archive only if it is an existing regular file.
     */
    public void deleteZipFile() {
        if (m_filename!=null) {
            closeFile();
            try {
                File f = new File(m_filename);
                if (f!=null) {
                    if (f.isFile()&&(f.exists())) {
                        f.delete();
                    }
                }
            } catch (Exception e){}
        }
    }
}
