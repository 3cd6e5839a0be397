/*
 * Writes a DEFLATE-compressed zip archive to a file or to a caller-supplied stream. zip walks a
 * path recursively and calls zipAFile for each regular file. Each entry name is the file path
 * minus the length of the parent path set by setParentPath, so setParentPath must come before zip.
 * close finishes the archive.
 */
package com.cyvaza.wireless.util.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class zipFile {
    private  FileOutputStream  m_phFile=null;
    private  ZipOutputStream  m_zipos=null;
    /**
     * Its length is cut from the front of every zipped path; "" keeps full paths.
     */
    private String m_parentpath="";
    public zipFile(String filename) {
        try {
            m_phFile = new FileOutputStream(filename,false);
            m_zipos = new ZipOutputStream(m_phFile);
            if (m_zipos!=null) {
                m_zipos.setMethod(ZipOutputStream.DEFLATED);  
            }
        } catch (IOException e) {
            // With both streams null, zip does nothing.
            m_phFile=null;
            m_zipos=null;
        }
    }
       
    public zipFile(OutputStream output) {
        // Closing this archive also closes the supplied stream.
        m_zipos = new ZipOutputStream(output);
        if (m_zipos!=null) {
            m_zipos.setMethod(ZipOutputStream.DEFLATED);  
        }
    }
    
    /**
     * Normalizes the path to end with '/', so "/data/site" becomes "/data/site/"; null or ""
     * clears it.
     */
    public void setParentPath(String path) {
        if ((path!=null)&&(!path.equals(""))) {
            if (!path.endsWith("/")) path+="/";
            m_parentpath = path;
        } else {
            m_parentpath="";
        }
    }
    
    public void zipAFile(String filename) {
        //会过滤掉当前父目录
        File f = new File(filename);
        if (f!=null) {
            if (f.isFile()&&f.exists()) {
                try {
                    FileInputStream  phFile = new FileInputStream(filename);
                    if (phFile!=null) {
                        // Cut by length alone. With parent "/data/site/" (11 characters),
                        // "/data/site/img/a.png" becomes "img/a.png".
                        String name = filename.substring(m_parentpath.length());
                        ZipEntry en =new ZipEntry(name);
                        en.setTime(f.lastModified());
                        m_zipos.putNextEntry(en);
                        byte b[] = new byte[2048];
                        int len=0;
                        while((len=phFile.read(b, 0, b.length))>0) {
                            m_zipos.write(b, 0, len);
                        }
                        phFile.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }
    
    public void zip(String filename) {
        if (m_zipos!=null) {
            if ((filename!=null)&&(!filename.equals(""))) {
                // The trailing '/' is dropped before File resolves the path.
                if (filename.endsWith("/")) filename = filename.substring(0 , filename.length()-1);
                File f = new File(filename);
                if (f!=null) {
                    if (f.isFile()) {
                        zipAFile(filename);
                    } else if (f.isDirectory()) {
                        // Each child is zipped recursively, so empty directories add no entries.
                        File[] list = f.listFiles();
                        if ((list!=null)&&(list.length>0)) {
                            for (int i=0; i<list.length; i++) {
                                zip(list[i].getPath());
                            }
                        }
                    }
                }
            }
        }
    }
    
    public void close() {
        try {
            // Closing the zip stream writes the archive's central directory before the file is
            // closed; both fields are then nulled, so a second call does nothing.
            if (m_zipos != null) m_zipos.close();
            if (m_phFile != null) m_phFile.close();
        } catch (IOException e) {
        }
        m_phFile = null;
        m_zipos = null;
    }
    
    @Override
    protected void finalize() {
        close();
    }
}
