/*
 * Builds a rewritten JAR and its matching text descriptor from source files on disk. makePackage
 * drives the flow: makeJar reads the first source JAR's manifest, applies attribute overrides and
 * has writeToJar stream the new archive, and makeJad then reloads the old descriptor as key/value
 * pairs, overlays values and the new JAR length, and writes it back out. Failures are mostly
 * caught rather than thrown, and are recorded in one message buffer on the instance, which
 * getMessage exposes. That buffer is never cleared, so one instance reports errors from every call
 * made on it.
 */
package com.cyvaza.wireless.util.jar;

import com.cyvaza.wireless.util.File.FileOperate;
import com.cyvaza.wireless.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 *  JAR包和JAD制作类<br>
 *  使用该类可以对jar包和jad进行制作、修改
 */
public class JarCreator{

	/**
	 * Holds accumulated error text; it stays null until the first recorded exception.
	 */
	StringBuffer m_msg = null; 

	/**
	 * Returns an empty string rather than null when nothing has failed yet.
	 */
	public String getMessage ( ) { return (m_msg == null) ? "" :m_msg.toString() ; } 

	/**
	 * Appends one line per exception and does nothing when e is null, so the msg and filename
	 * arguments alone never get recorded. The prefix, bare filename and exception message are
	 * joined with no separator, and the stack trace is also printed.
	 */
	private void addErrorMessage ( String msg, String filename, Throwable e ) { 
		if ( e != null ) { 
			if ( m_msg == null ) { 
				m_msg = new StringBuffer(); 
			} else  { 
				m_msg.append("\n"); 
			} 
			if ( msg != null && !"".equals(msg) ) { 
				m_msg.append(msg); 
			} 
			if ( filename != null && !"".equals(filename) ) { 
				// Keeps only the part after the last '/', e.g. "out/dir/game.jar" becomes
				// "game.jar"; a name whose only slash is at index 0 is kept whole.
				int npos=  filename.lastIndexOf('/'); 
				if ( npos > 0 ) { 
					filename = filename.substring(npos + 1); 
				} 
				m_msg.append(filename); 
			} 
			// A null exception message is appended as the text "null" by StringBuffer.append.
			m_msg.append(e.getMessage()); 
			e.printStackTrace(); 
		} 
	} 

	/**
	 * Paths are built by plain concatenation, so oldpath and newpath must already end with a
	 * separator: oldpath "in/" with name "game" reads "in/game.jar" and "in/game.jad".
	 */
	public boolean makePackage ( String oldpath, String newpath, String name, Map<String, String > jarmap, Map<String, String > jadmap, Map<String, String > filemap ) { 
		if ( oldpath != null && newpath != null && name != null ) { 
			try  { 
			// One-slot array through which makeJar passes back the source Manifest-Version value.
			String[ ] ver=  new String[ 1]; 
			long len=  makeJar(oldpath + name + ".jar" ,  newpath + name + ".jar" , ver, jarmap, filemap); 
			// A length of zero or less is treated as a failed JAR build, and the descriptor is not
			// written.
			if ( len <= 0 ) { 
				return false; 
			} 
			// The descriptor gets the final byte length of the new JAR.
			return makeJad(oldpath + name + ".jad" ,  newpath + name + ".jad" , len, ver[ 0], jadmap); 
			} catch ( Exception e ) { 
				addErrorMessage("package", name, e); 
			} 
		} 
		return false; 
	} 

	/**
	 * makeJar:修改jar包信息<br>
	 * @param fullsrcjarnames 要修改的源jar包路径和名称<br>
	 * @param destjarname 修改后的jar包路径和名称<br>
	 * @param ver 用于返回源jar包的MANIFEST_VERSION<br>
	 * @param values 要修改的jar包信息<br>
	 * @param filemap 欲添加至jar包的文件<br>
	 * @return long: jar包的最终文件长度<br>
	 */
	public long makeJar ( String[ ] fullsrcjarnames, String destjarname, String [ ] ver, Map<String, String > values, Map<String, String > filemap ) { 
		//		Step 1. 删除目标文件 
		FileOperate.deleteFile(destjarname); 
		//		Step 2. 获取要修改的jar文件和信息 
		if ( fullsrcjarnames == null || fullsrcjarnames.length <= 0 ) { 
			return FileOperate.getFileLength( destjarname ); 
		} 
		// The shortcut copy applies only when there are no overrides, no added files and exactly
		// one source.
		if ( ( values == null || values.size() <= 0 ) && ( filemap == null || filemap.size() <= 0 ) && fullsrcjarnames.length == 1 ) { 
			//			无需修改任何信息，也无要加入的文件和其它jar包，则复制源jar 
			FileOperate.copyFile(fullsrcjarnames[ 0 ], destjarname ); 
			return FileOperate.getFileLength(destjarname ); 
		} 
		
		JarFile jar= null; 
		Manifest man=  null; 
		try { 
			// Only the first source JAR supplies the manifest; manifests in any later sources are
			// not read.
			jar= new JarFile(fullsrcjarnames[ 0]); 
		} catch ( IOException e ) { 
			addErrorMessage("JarFile", fullsrcjarnames[ 0], e); 
			jar= null; 
		} 
		try { 
			man= (jar == null) ? null : jar.getManifest(); 
		} catch ( IOException e1 ) { 
			addErrorMessage("JarManifest", fullsrcjarnames[ 0], e1); 
			man= null; 
		} 
		// The destination was already deleted, so on this early exit the reported length is
		// whatever getFileLength gives for a missing file.
		if ( jar == null || man == null ) { 
			return  FileOperate.getFileLength(destjarname); 
		} 
		//		Step 3. 修改版本信息及其它标识 
		Attributes a=  man.getMainAttributes(); 
		if ( a == null ) { 
			return  FileOperate.getFileLength(destjarname);
		} 
		// The version is read before the overrides below, so it reflects the source manifest even
		// if values replaces Manifest-Version.
		if (ver != null && ver.length > 0 ) { 
			ver[ 0] = a.getValue(Attributes.Name.MANIFEST_VERSION.toString()); 
		}
		// Each override replaces an existing main attribute or adds a new one.
		Iterator<String > it=  (values == null) ? null : values.keySet().iterator(); 
		if ( it != null ) { 
			for ( String key= null; it.hasNext();) { 
				key= it.next(); 
				a.putValue(key, values.get(key)); 
			} 
		} 
		//		Step 4. 循环取得JAR包中的文件
		JarFile[ ] jars=  new JarFile[ fullsrcjarnames.length ]; 
		// The first source is opened again here, and a source that fails to open is left null and
		// skipped by writeToJar.
		for (int i =0;  i< jars.length; i++ ) { 
			try { 
			jars[ i] = new JarFile(fullsrcjarnames[ i]);
			} catch ( IOException e1 ) { 
				addErrorMessage("JarFile", fullsrcjarnames[ i], e1); 
				jars[ i] = null; 
			} 
		} 
		//		Step 5. 写入信息和原文件，跳过被替换的文件
		writeToJar(jars, man, destjarname, filemap ); 
		//		Step 6. 返回jar文件的最终长度 
		return  FileOperate.getFileLength(destjarname);
	} 

	/**
	 * Wraps a single source path in a one-element array and delegates.
	 */
	public long makeJar ( String fullsrcjarname, String destjarname, String [ ] ver, Map<String, String > values, Map<String, String > filemap ) { 
		String[ ] fullsrcjarnames =  new String[ 1]; 
		fullsrcjarnames[ 0] = fullsrcjarname; 
		return  makeJar(fullsrcjarnames, destjarname, ver, values, filemap); 
	} 

	/**
	 * writeToJar:拷贝原JAR包、更新MANIFEST信息和添加文件<br>
	 * @param srcJars 被更新的JAR文件对象<br>
	 * @param man MANIFEST信息对象<br>
	 * @param destJarName JAR包文件名<br>
	 * @param fileMap  修改的文件(不包括jar包中的文件) key，JAR包中的原始文件名，value, 要添加至JAR包中的文件名<br>
	 * @return 是否拷贝了原JAR包中的文件
	 */
	public boolean writeToJar ( JarFile[ ] srcJars, Manifest man, String destJarName, Map<String, String> fileMap) { 
		// Becomes true only once at least one entry has been copied from a source JAR; added files
		// alone leave it false.
		boolean ok=  false; 
		if ( srcJars != null && srcJars.length > 0 ) { 
			FileOutputStream out= null; 
			JarOutputStream outjar= null; 
			try { 
				out= new FileOutputStream(destJarName); 
				outjar= new JarOutputStream(out); 
				// The manifest entry is written first and by hand, not through Manifest.write.
				outjar.putNextEntry( new JarEntry("META-INF/MANIFEST.MF") ); 
				//				Step 1. 写入jar文件修改后的信息 
				Attributes a=  man.getMainAttributes(); 
				// Only main attributes are written; per-entry manifest sections are not carried
				// over.
				String[ ] s=  new String[ a.size()]; 
				int i=  0; 
				
				for (Object n : a.keySet() ) { 
					s[ i] = n.toString(); 
					i++ ; 
				} 
				// Attribute names are written in sorted order, one "name: value" line each, ending
				// in "\n".
				Arrays.sort(s); 
				for ( i = 0; i < s.length; i++ ) { 
					outjar.write( ( s[ i] + ": " + a.getValue(s[ i]) + "\n" ).getBytes( "UTF-8" ) ); 
				} 
				//				Step 2. 写入jar文件原文件
				Set<String> written = new HashSet<String>();
				// Tracks entry names already copied, so when several sources hold the same path
				// the earliest source in the array wins.
				for ( int i1 = 0; i1 < srcJars.length; i1++ ) { 
					if ( srcJars[ i1] != null ) { 
						Enumeration<JarEntry> en=  srcJars[ i1].entries(); 
						if ( en != null ) { 
							JarEntry entry= null; 
							InputStream injar= null; 
							while ( en.hasMoreElements() ) { 
								entry= en.nextElement(); 
								// Any entry whose upper-cased name contains "META-INF/" is
								// dropped, since the manifest was already written above. An entry
								// is also skipped when fileMap maps its name to a non-null path,
								// because step 3 supplies it.
								if (entry.getName().toUpperCase().indexOf("META-INF/") < 0 
										&& ( fileMap == null || (fileMap != null && fileMap.get(entry.getName()) == null ) ) && written.add(entry.getName()) ) { 
									outjar.putNextEntry( new JarEntry(entry.getName()) );
									//									输入流 
									injar= srcJars[ i1].getInputStream(entry);
									//									读入缓冲和已读文件大小 
									byte[ ] byteBuf = new byte[ 1024 * 400 ]; 
									int read=  0; 
									// Copies in 400 KB chunks while read returns data and the
									// running count stays within the entry's recorded size.
									for ( int num=  0; num <= entry.getSize() && ( read =injar .read( byteBuf ) ) > 0; num += read ) { 
										outjar.write(byteBuf, 0, read); 
									} 
									injar.close(); 
									ok= true; 
								} 
							} 
						} 
					} 
				} 
				// Step 3. 增加文件
				if ( fileMap!=null ) { 
					for ( Iterator<String > it= fileMap.keySet().iterator(); it.hasNext(); ) { 
						String key= it.next(); 
						if ( key != null ) { 
							String addfilename= fileMap.get(key); 
							// A key with a null value is neither replaced nor excluded above, so
							// the original entry is kept.
							if ( addfilename != null ) { 
								File ff=  new File(addfilename); 
								// If the mapped path is not an existing regular file, nothing is
								// added; the source entry with that name was already skipped, so
								// the name ends up absent.
								if ( ff.isFile() && ff.exists() ) { 
									JarEntry jen= new JarEntry(key); 
									jen.setTime( ff.lastModified() ); 
									outjar.putNextEntry(jen); 
									try  { 
										FileInputStream f= new FileInputStream(addfilename); 
										byte[ ] byteBuf = new byte[ 1024 * 400 ]; 
										int read=  0; 
										while ( ( read =f .read( byteBuf ) ) > 0 ) { 
											outjar.write(byteBuf, 0, read); 
										} 
										f.close(); 
									} catch ( Exception ex ) { 
									} 
								} 
							} 
						} 
					} 
				} 
				// Closes whichever entry was written last before flushing.
				outjar.closeEntry(); 
				outjar.flush(); 
				out.flush(); 
			} catch ( FileNotFoundException e ) { 
				addErrorMessage("FileNotFound", destJarName, e); 
			} catch ( IOException e ) { 
				addErrorMessage("IOException", destJarName, e); 
			} 
			if ( outjar != null ) { 
				try  {
					outjar.close(); 
				} catch ( IOException e ) { 
				} 
			} 
			if ( out != null ) { 
				try  {
					out.close(); 
				} catch ( IOException e ) { 

				} 
			} 
		} 
		return ok; 
	} 

	/**
	 * writeToJar:拷贝原JAR包、更新MANIFEST信息和添加文件<br>
	 * @param srcjars 被更新的JAR文件名<br>
	 * @param man MANIFEST信息对象<br>
	 * @param filename JAR包文件名<br>
	 * @param filemap  修改的文件(不包括jar包中的文件) key，JAR包中的原始文件名，value, 要添加至JAR包中的文件名<br>
	 * @return 是否拷贝了原JAR包中的文件
	 */
	public boolean writeToJar ( String[ ] srcjars, Manifest man, String filename, Map<String, String> filemap) { 
		// Sources that fail to open are left null without any recorded message, and the array
		// overload skips them.
		JarFile[ ] srcjarbuf=  new JarFile[ srcjars.length]; 
		for ( int i=  0; i < srcjarbuf.length; i++ ) { 
			try {
			srcjarbuf[ i]= new JarFile( srcjars[ i]);			} catch ( IOException e1 ) { } 
		} 
		return writeToJar( srcjarbuf, man, filename, filemap); 
	} 

	/**
	 * writeToJar:拷贝原JAR包、更新MANIFEST信息和添加文件<br>
	 * @param srcjar 被更新的JAR文件对象<br>
	 * @param man MANIFEST信息对象<br>
	 * @param filename JAR包文件名<br>
	 * @param filemap  修改的文件(不包括jar包中的文件) key，JAR包中的原始文件名，value, 要添加至JAR包中的文件名<br>
	 * @return 是否拷贝了原JAR包中的文件
	 */
	public boolean writeToJar ( JarFile srcjar, Manifest man, String filename, Map<String, String> filemap) { 
		// Wraps one already opened JarFile in a one-element array and delegates.
		JarFile[ ] srcjarbuf=  new JarFile[ 1 ]; 
		srcjarbuf[ 0 ]  =srcjar; 
		return writeToJar( srcjarbuf, man, filename, filemap); 
	} 

	/**
	 * writeToJar:拷贝原JAR包、更新MANIFEST信息和添加文件<br>
	 * @param srcjar 被更新的JAR文件名<br>
	 * @param man MANIFEST信息对象<br>
	 * @param filename JAR包文件名<br>
	 * @param filemap  修改的文件(不包括jar包中的文件) key，JAR包中的原始文件名，value, 要添加至JAR包中的文件名<br>
	 * @return 是否拷贝了原JAR包中的文件
	 */
	public boolean writeToJar ( String srcjar, Manifest man, String filename, Map<String, String> filemap) { 
		// Returns false without recording a message when the source cannot be opened.
		try {
		return writeToJar( new JarFile(srcjar), man, filename, filemap);
		} catch ( IOException e ) { 
			return false; 		}

} 

	/**
	 * Returns false when the source descriptor cannot be read, since getJadManifest then returns
	 * null.
	 */
	public boolean makeJad ( String srcjadname, String destjadname, long jarlength, String ver, Map<String, String > values ) { 
		//		Step 1. 删除目标文件
		FileOperate.deleteFile(destjadname ); 
		boolean ok= false; 
		//		Step 2. 获取源文件属性
		Map<String, String > man=  getJadManifest(srcjadname);
		if ( man != null ) { 
			//			Step 3. 修改部分属性
			if ( values != null ) { 
				Iterator<String > it=  values.keySet().iterator(); 
				if ( it != null ) { 
					for ( String key= null; it.hasNext(); ) { 
						key= it.next(); 
						// A null value is stored as is, and writeToJad skips null values, so this
						// removes that key from the output.
						man.put(key, values.get(key)); 
					} 
				} 
			} 
			//			Step 4. 版本号和文件大小 
			if ( man.get(Attributes.Name.MANIFEST_VERSION.toString()) == null ) { 
				man.put(Attributes.Name.MANIFEST_VERSION.toString(), (ver == null)? "1.0": ver); 
			} 
			// e.g. a length of 52340 yields the line "MIDlet-Jar-Size: 52340"; a length of zero or
			// less leaves any existing size untouched.
			if ( jarlength > 0 ) { 
				man.put("MIDlet-Jar-Size", String.valueOf(jarlength)); 
			} 
			//			Step 5.输出信息
			ok= writeToJad(man, destjadname);	
		} 
		return ok; 
	} 

	/**
	 * getJarManifestMap:获取Jar包的MANIFEST信息<br>
	 * @param srcjarname Jar包的名字<br>
	 * @return  Map<String, String>
	 */
	public Map<String, String > getJarManifestMap ( final String srcjarname ) { 
		// Returns null when the manifest cannot be read, otherwise an insertion-ordered map of
		// main attributes. Only pairs whose key and value both pass Tools.stringIsNotNull are
		// kept, so a manifest with no attributes gives an empty map.
		Map<String, String > m=  null; 
		Manifest man=  getJarManifest(srcjarname); 
		if ( man != null ) { 
			m= new LinkedHashMap<String, String >(); 
			Attributes abuf=  man.getMainAttributes();	 
			if ( abuf != null ) { 
				Iterator it=  abuf.keySet().iterator(); 
				if ( it != null ) { 
					String key=  null; 
					String value=  null; 
					for ( ; it.hasNext(); ) { 
						key= it.next().toString(); 
						if ( Tools.stringIsNotNull(key) ) { 
							value= abuf.getValue(key); 
							if ( Tools.stringIsNotNull(value) ) { 
								m.put(key, value);
							} 
						} 
					} 
					return m; 
				} 
			} 
		} 
		return  m;
	} 

	/**
	 * Returns null after recording a message when the file cannot be opened or holds no readable
	 * manifest.
	 */
	public Manifest getJarManifest ( final String srcjarname ) { 
		JarFile jar= null; 
		Manifest man=  null; 
		try {
		jar= new JarFile(srcjarname); 
		} catch ( IOException e1 ) { 
			addErrorMessage("JarFile", srcjarname, e1); 
			jar= null; 
		} 
		try {
		man= (jar == null) ? null : jar.getManifest();		} catch ( IOException e1 ) { 
			addErrorMessage("JarManifest", srcjarname, e1); 
			man= null; 
		} 
		return man; 
	} 

	/**
	 * Returns null if the file cannot be opened or is empty. An exception while reading is
	 * recorded, and whatever pairs were parsed by then are returned.
	 */
	public Map<String, String > getJadManifest ( final String srcjadname ) { 
		Map<String, String > man= null; 
		FileInputStream in=  null; 
		try {
		in= new FileInputStream(srcjadname); 
		} catch ( FileNotFoundException e ) { 
			addErrorMessage("FileNotFound", srcjadname, e); 
			return null; 
		} 
		if ( in != null ) { 
			try {
			ByteArrayOutputStream bout= new ByteArrayOutputStream(); 
			byte[ ] buf=  new byte[ 1024 ]; 
			// Reads the whole file into memory before decoding it as UTF-8.
			for ( int nbyte=  0; ( nbyte =in .read( buf ) ) > 0; ) { 
				bout.write(buf, 0, nbyte); 
			} 
			buf= bout.toByteArray(); 
			bout.close(); 
			if ( buf != null && buf.length > 0 ) { 
				String str=  new String(buf, "utf-8"); 
				str= Tools.replaceAll(str, "\r\n", "\n"); 
				// The pattern is an escaped newline, so lines are split on "\n" after CRLF pairs
				// have been turned into "\n".
				String[ ] lines=  str.split("\\\n"); 
				if ( lines != null && lines.length > 0 ) { 
					man= new LinkedHashMap<String, String >(); 
					for ( int i=  0; i < lines.length; i++ ) { 
						if ( Tools.stringIsNotNull(lines[ i] ) ) { 
							int npos=  lines[ i].indexOf(":"); 
							// Splits on the first colon only, so "MIDlet-Name: Game" gives key
							// "MIDlet-Name" and value "Game", and a value with further colons
							// stays whole. Lines with no colon or a leading colon are ignored. The
							// key is not trimmed, and a repeated key overwrites the value while
							// keeping its first position.
							if ( npos > 0 ) { 
								man.put(lines[ i].substring(0, npos), lines[ i].substring(npos + 1).trim() ); 
							} 
						} 
					} 
				} 
			} 
			} catch ( Exception e ) { 
				addErrorMessage("JadManifest", srcjadname, e); 
			} 
			try {
			in.close(); 
			} catch ( IOException e ) { 

			} 
		} 
		return man; 
	} 

	/**
	 * Returns true only if the text was written; an empty map, or a map whose values are all null,
	 * writes nothing.
	 */
	public boolean writeToJad ( final Map<String, String > man, final String filename ) {	
		boolean ok= false; 
		if ( man != null && man.size() > 0 && filename != null ) { 
			Iterator<String > it=  man.keySet().iterator(); 
			List<String > l=  new ArrayList<String >(); 
			while ( it.hasNext() ) { 
				l.add(it.next().toString()); 
			} 
			if ( l.size() > 0 ) { 
				String[ ] lstr=  new String[ l.size()]; 
				l.toArray(lstr); 
				// Sorted with natural String order, which is case-sensitive, so uppercase names
				// come before lowercase ones.
				Arrays.sort(lstr);
				StringBuffer strbuf=  new StringBuffer(); 
				String value=  null; 
				for ( int i=  0; i < lstr.length; i++ ) { 
					value= man.get(lstr[ i]); 
					if ( value != null ) { 
						// Unlike the JAR manifest, descriptor lines end in "\r\n".
						strbuf.append(lstr[ i]).append(": ").append(value).append("\r\n"); 
					} 
				} 
				if ( strbuf.length() > 0 ) { 
					byte[ ] sbuf=  null; 
					try {
					sbuf= strbuf.toString().getBytes("utf-8");					} catch ( UnsupportedEncodingException e ) { return ok; } 
					try {
					FileOutputStream fout= new FileOutputStream(	filename, false); 
					try {
					fout.write(sbuf); 
					fout.flush(); 
					ok= true; 
					} catch ( IOException e ) { 
						addErrorMessage("WriteJadIO", filename, e); 					}
					try {
					fout.close();					} catch ( IOException e ) { 

					} 
				} catch ( FileNotFoundException e ) { 
					addErrorMessage("JadNotFound", filename, e); 				}
			} 
		} 
	} 
	return ok; 
}

/**
 * Serialises a Manifest with Manifest.write and overwrites filename with the result, minus its
 * first line.
 */
public boolean writeToJadold ( final Manifest man, final String filename ) {	
	boolean ok= false; 
	ByteArrayOutputStream out= new ByteArrayOutputStream(); 
	try {
	man.write(out); out.flush();	} catch ( IOException e1 ) { 	} 
	try {
	out.close();	} catch ( IOException e ) { 

	} 
	// 跳过第一行（至第一个CRLF为止）
	int begin=  0; 
	byte[ ] strbuf=  out.toByteArray();
	// Finds the first CRLF; if there is none, begin stays 0 and the whole output is written.
	for ( int i=  1; i < strbuf.length; i++ ) { 
		if ( strbuf[ i-1 ] == '\r' && strbuf[ i] == '\n' ) { 
			// Manifest.write puts Manifest-Version on the first line when present, so skipping to
			// here drops that line from the descriptor.
			begin= i + 1;
			break;
		} 
	} 
	try {
		FileOutputStream fout= new FileOutputStream(	filename, false); 
		try {
			fout.write(strbuf, begin, strbuf.length - begin);
			fout.flush(); 
			ok= true; 
		} catch ( IOException e ) { 
			addErrorMessage("JadIOException", filename, e); 		}
		try {
			fout.close();		} catch ( IOException e ) { 

		} 
	} catch ( FileNotFoundException e ) { 
		addErrorMessage("JadNotFound", filename, e); 	}
	return  ok;

} 

/**
 * Reads one JAR's manifest and rewrites that JAR to a second path with no overrides and no added
 * files.
 */
static public void test ( ) { 
	JarCreator jc= new JarCreator();
	String jarname = "D:\\Happy_v1.0.0_N73_zh.jar";
	String jarname2="D:\\Happy_v1.0.0_N73_zh_2.jar";
	Manifest man= jc.getJarManifest(jarname );	
	if ( man != null ) {
		try {
	jc.writeToJar( new JarFile(jarname), man, jarname2,  null);
		} catch ( IOException e ) { 

		} 
	} 
} 

}
