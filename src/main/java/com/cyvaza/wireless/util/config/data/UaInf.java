/*
 * Describes one handset model read from a JDOM element and decides whether a user-agent string
 * belongs to it. createUaInf turns the comma-separated ua attribute into lower-case regex patterns
 * and copies every attribute into a lookup map. equals(String) then tests a lower-cased user agent
 * against those patterns. The private fields are only filled in by createUaInf; a plain new
 * UaInf() leaves them all null.
 */
package com.cyvaza.wireless.util.config.data;

import com.cyvaza.wireless.util.Tools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jdom.Attribute;
import org.jdom.Element;

public class UaInf
{
  /** 手机型号Key */
  private String m_key = null;
  /** 手机系列 */
  private String m_series = null;
  /** 手机型号名称 */
  private String m_name = null;
  /** Ua解码方式(正则表达式) */
  private Pattern[] m_patlist = null;
  /** 内容 */
  private String m_uastr = null;
  /** 其它属性值 */
  private Map<String, String> m_values = null;
  
  /** 只从Jdom库中得到信息 */
  public static UaInf createUaInf(Element infelement)
  {
    String key = infelement.getAttributeValue("name");
    String name = infelement.getAttributeValue("cnname");
    String ua = infelement.getAttributeValue("ua");
    // Both name and ua are required. cnname and series may be absent, so getName falls back to the
    // key.
    if( key == null || ua == null || key.equals("") || ua.equals("") )
      return null;
    
    // A ua made only of commas splits to an empty array and yields null below.
    String[] strlist = ua.split(",");
    if( strlist == null || strlist.length <= 0 )
      return null;
    
    // Slots for empty entries, e.g. the middle one in "a,,b", stay null, and equals skips them.
    Pattern[] patlist = new Pattern[strlist.length];
    for( int j=0; j<strlist.length; j++ )
    {
      if( strlist[j] == null || strlist[j].equals("") )
        continue;
      // Patterns are built lower-case because equals lower-cases the incoming user agent before
      // matching.
      strlist[j] = strlist[j].toLowerCase();
      // Matcher.matches must cover the whole string, so wrapping in .* turns the entry into a
      // contains test. For example, "Nokia N73" becomes ".*nokia n73.*" before the separator
      // replacements.
      if( !strlist[j].startsWith(".*") )
        strlist[j] = ".*"+strlist[j];
      if( !strlist[j].endsWith(".*") )
        strlist[j] += ".*";
      // Space, underscore and hyphen are each handed to Tools.replaceAll with .*, so a separator
      // in the entry can stand for any run of characters in the user agent.
      strlist[j] = Tools.replaceAll(strlist[j], " ", ".*");
      strlist[j] = Tools.replaceAll(strlist[j], "_", ".*");
      strlist[j] = Tools.replaceAll(strlist[j], "-", ".*");
      // Any other regex metacharacter in the entry keeps its meaning. Pattern.compile throws
      // PatternSyntaxException on an invalid entry, and that exception escapes createUaInf.
      patlist[j] = Pattern.compile(strlist[j]);
    }
      
    UaInf inf = new UaInf();
    inf.m_key = key;
    inf.m_name = name;
    inf.m_uastr = ua;
    inf.m_patlist = patlist;
    inf.m_series = infelement.getAttributeValue("series");
    
    // m_values holds every attribute, including name, ua and cnname, so getValue can read any of
    // them.
    List<?> l = infelement.getAttributes();
    Map<String, String> m = new HashMap<String, String>();
    Attribute attribute = null;
    for( int i=0; i<l.size(); i++ )
    {
      attribute = (Attribute)l.get(i);
      m.put(attribute.getName(), attribute.getValue());
    }
    inf.m_values = m;
    return inf;
  }
  
  public String getKey()
  {
    return m_key;
  }
  
  public String getName()
  {
    return m_name != null ? m_name : getKey();
  }
  
  /**
   * Overloads rather than overrides Object.equals, so collections and hashing never call it. It
   * returns true on the first pattern that matches.
   */
  public boolean equals( String ua )
  {
    // Ua为空
    if( ua == null || m_patlist == null )
      return false;
    else
    {
      ua = ua.toLowerCase();
      for( int i=0; i<m_patlist.length; i++ ) 
        if( m_patlist[i] != null && (m_patlist[i]).matcher(ua).matches() )
          return true;
      
      return false;
    }
  }
  
  public String getUastr()
  {
    return m_uastr;
  }
  
  public String getValue( String key )
  {
    return m_values == null ? null : m_values.get(key);
  }
  
  /**
   * 获取款式
   * @return 所属款式
   */
  public String getSeries()
  {
    return m_series;
  }
}
