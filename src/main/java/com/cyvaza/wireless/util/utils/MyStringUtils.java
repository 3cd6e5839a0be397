/*
 * Static string helpers that re-decode text read with the wrong charset and scan markup-like text
 * for delimited name/value pairs. Each helper catches its exceptions, prints the stack trace and
 * returns a fallback: the stripped input, -1, or the pairs collected so far. main runs both
 * scanners on sample option tags.
 */
package com.cyvaza.wireless.util.utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MyStringUtils {
	/**
	 * Strips the input, with null becoming empty, takes its ISO-8859-1 bytes and decodes them as
	 * UTF-8. This restores text whose UTF-8 bytes were read as ISO-8859-1.
	 */
	public static String iso2utf(String str){
		str=StringUtils.stripToEmpty(str);
		try {
			String s=new String(str.getBytes("ISO-8859-1"),"UTF-8");
			return s;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
		
	}
	public static String iso2gbk(String str){
		str=StringUtils.stripToEmpty(str);
		try {
			String s=new String(str.getBytes("ISO-8859-1"),"gbk");
			return s;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
		
	}
	/**
	 * General form of the two helpers above. When a charset name is unknown, the stripped input is
	 * returned unchanged.
	 */
	public static String myEncode(String str,String oCharSet,String dCharSet){
		str=StringUtils.stripToEmpty(str);
		try {
			String s=new String(str.getBytes(oCharSet),dCharSet);
			return s;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
		
	}
	
	
	 public static int getEnumCount(String content,String flag){
		 int nRtn=-1;
		try {
			if(content!=null){
				 // split treats flag as a regex and drops trailing empty pieces, so the count is
				 // pieces minus one. The six tags in main split into seven pieces, keeping the
				 // leading empty one, which gives 6.
				 String[] fields=content.split(flag);
				 nRtn=fields.length-1;
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
		 return nRtn;
	 }
	 public static List<String[]> getEnumList(String content,String flagStart,String flagMid,String flagEnd){
		 List<String[]> listRtn=new ArrayList<String[]>();
		try {
			if(content!=null){
				int nStartPos=-1,nMidPos=-1,nEndPos=-1;
				while(true){
					// Each search resumes after the previous end flag, so pairs are read left to
					// right without overlap. The loop stops as soon as any flag is missing.
					nStartPos=content.indexOf(flagStart,nEndPos+1);
					if(nStartPos<0){
						return listRtn;
					}
					nMidPos=content.indexOf(flagMid,nStartPos+1);
					if(nMidPos<0){
						return listRtn;
					}
					nEndPos=content.indexOf(flagEnd,nMidPos+1);
					if(nEndPos<0){
						return listRtn;
					}
					String value=content.substring(nStartPos+flagStart.length(), nMidPos);
					String name=content.substring(nMidPos+flagMid.length(),nEndPos);
					// The array order is {name, value}. For the tag <option value="A">B</option>,
					// this stores {"B","A"}.
					listRtn.add(new String[]{name,value});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listRtn;
	 }
	 
	 public static void main(String[] args) {
		 String content="<option value=\"Shenfenzheng\">身份证</option>"
			       +"<option value=\"Jiaoshishenfen\">教师身份</option>"
			       +"<option value=\"Jiaoshizige\">教师资格</option>"
			       +"<option value=\"Jiaoshizhicheng\">教师职称</option>"
			       +"<option value=\"Qiuxuejingli\">求学经历</option>"
			       +"<option value=\"Jiaoxuejingli\">教学经历</option>";
		String flag="<option value=";
		int n=getEnumCount(content,flag);
		System.out.println(n);
		
		String flagStart="<option value=\"";
		String flagMid="\">";
		String flagEnd="</option>";
		List<String[]> enumSetting=getEnumList(content,flagStart,flagMid,flagEnd);
		System.out.println(enumSetting.size());
		for(int i=0;i<enumSetting.size();i++){
			String[] loop=enumSetting.get(i);
			if(loop!=null){
				System.out.println("name="+loop[0]+",value="+loop[1]);
			}
		}
	}
}
