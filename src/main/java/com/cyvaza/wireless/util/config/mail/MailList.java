/*
 * Resolves comma-separated user and group keys from a dom4j XML config into plain mail, name<mail>
 * and mobile lists. The constructor registers the instance as its ConfigObject's dom4j callback,
 * and refresh rebuilds two key maps from the user and group elements, users first. Each lookup
 * calls m_config.check(), then expands the keys against those maps into a UserGroup and joins that
 * group's fields. A lazily created shared instance is kept in a static field.
 */
package com.cyvaza.wireless.util.config.mail;

import com.cyvaza.wireless.util.Log.UtilLogger;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.config.ConfigObject;
import com.cyvaza.wireless.util.config.configer.Xml4jConfigInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

public class MailList implements Xml4jConfigInterface
{
  /** 用户字典 */
  private Map<String, UserMail> userList = null;
  /** 团体字典 */
  private Map<String, UserGroup> groupList = null;
  /** 默认设置 */
  private static MailList m_defaultMailList = null;
  /** 配置文件操作对象 */
  private ConfigObject m_config = null;
  
  /**
   * Only wiring happens here. Lookups return empty strings while either map is still null.
   */
  public MailList(String configFileName)
  {
    m_config = new ConfigObject(configFileName);
    m_config.setXml4jConfigInterface(this);
  }
  
  /**
   * Double-checked lazy creation: the first caller's file name wins, and later arguments are
   * ignored.
   */
  static public MailList createDefaultMailList(String configFileName)
  {
    if( m_defaultMailList == null )
      synchronized (MailList.class.getName())
      {
        if( m_defaultMailList == null )
          m_defaultMailList = new MailList(configFileName);
      }
  
    return m_defaultMailList;
  }
  
  static public MailList getDefaultMailList()
  {
    // Returns null until createDefaultMailList has run.
    return m_defaultMailList;
  }
  
  /** 在Xml文件完全刷新后，重新制作单个团体 (返回null表示没有固定的发送方)*/
  private UserGroup makeUserGroup( String listString )
  {
    if( listString == null )
      return null;
    
    // Keys are lower-cased because refresh stores user and group keys lower-cased too.
    String[] ns = Tools.splitToList(listString.toLowerCase());
    if( ns == null || ns.length <= 0 )
      return null;
    
    // check runs before the maps are read. The maps are then copied to locals, so one call works
    // on a single pair even if refresh replaces the fields meanwhile.
    m_config.check();
    Map<String, UserMail> userList = this.userList;
    Map<String, UserGroup> groupList = this.groupList;
    if( userList == null || groupList == null )
      return null;
    
    UserGroup ug = new UserGroup();
    UserMail user = null;
    UserGroup ugbuf = null;
    // Each key is tried as a user first, then as a group. For "ops,dev": "ops" adds that user, and
    // "dev" (no such user) adds every member of group dev. A key matching neither is only logged.
    for( String s : ns )
    {
      if( !Tools.stringIsNotNull(s) )
        continue;
      user = userList.get(s);
      if( user != null )
        ug.addUser(user);
      else //user == null
      {
        ugbuf = groupList.get(s);
        if( ugbuf != null )
          ug.addUsers(ugbuf.getUsers());
        else
          UtilLogger.writeLog("MailListWarning", "无法找到与“"+s+"”相关的信息");
      }
    }
    // Members live in a LinkedHashSet, so a user reached through several keys or groups appears
    // once, in first-seen order. If no user resolves, the result is null.
    return ug.getUserNumber() > 0 ? ug : null;
  }
  
  /**
   * 寻找指定团体的完整名称+邮件地址，地址之间使用半角','隔开
   * @param listString 发件团体，以','隔开的用户或团体关键字
   * @return "名称<邮件地址>"的列表，以','隔开
   */
  public String getFullMailList( String listString )
  {
    UserGroup ug = makeUserGroup( listString );
    // Gives an empty string, not null, when no key resolves.
    if( ug != null )
      return ug.getFullMailList();
    else
      return "";
  }
  
  /**
   * 寻找指定团体的邮件地址，地址之间使用半角','隔开
   * @param listString 发件团体，以','隔开的用户或团体关键字
   * @return 邮件地址列表，以','隔开
   */
  public String getMailList( String listString )
  {
    UserGroup ug = makeUserGroup( listString );
    if( ug != null )
      return ug.getMailList();
    else
      return "";
  }
  
  /**
   * 寻找指定团体的移动电话，地址之间使用半角','隔开
   * @param listString 发件团体，以','隔开的用户或团体关键字
   * @return 移动电话列表，以','隔开
   */
  public String getMobileList( String listString )
  {
    UserGroup ug = makeUserGroup( listString );
    if( ug != null )
      return ug.getMobileList();
    else
      return "";
  }
  
  /**
   * 用于通知某配置对象重新初始化配置数据
   * @param rootelement:新的Xml根节点数据源
   */
  @Override
  public void refresh(Element rootelement)
  {
    List<Element> l = null;
    
    // 读入全部用户(user)信息
    Map<String, UserMail> userList = new HashMap<String, UserMail>();
    l = rootelement.elements("user");
    if( l != null && l.size() > 0 )
    {
      UserMail user = null;
      Set<String> s = null;
      for( Element e : l )
      {
        user = UserMail.createUserMail(e);
        if( user != null )
        {
          // Every key of a user maps to the same UserMail object. A key repeated across user
          // elements is taken by the later element.
          s = user.getKeys();
          if( s != null && s.size() > 0 )
            for( String k : s )
              userList.put(k, user);
        }
      }
    }
  
    // 读入全部分组(group)信息
    Map<String, UserGroup> groupList = new HashMap<String, UserGroup>();
    l = rootelement.elements("group");
    if( l != null && l.size() > 0 )
    {
      Set<String> s = null;
      UserGroup ug = null;
      for( Element e : l )
      {
        ug = UserGroup.createUserGroup(e, userList);
        if( ug != null )
        {
          // Group keys share the map logic of users; a later group wins a repeated key.
          s = ug.getKeys();
          if( s != null && s.size() > 0 )
            for( String k : s )
              groupList.put(k, ug);
        }
      }
    }
    
    // Both maps are fully built before the fields are replaced, so readers never see a half-filled
    // map.
    this.userList = userList;
    this.groupList = groupList;
  }
}
