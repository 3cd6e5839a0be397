/*
 * Holds an ordered, duplicate-free set of UserMail members under one name with a set of lower-case
 * lookup keys, and joins member fields into comma-separated strings. createUserGroup builds one
 * from a dom4j group element by resolving its users attribute against a key-to-user map.
 * MailList.makeUserGroup also builds ad-hoc groups through the protected constructor and
 * addUser/addUsers.
 */
package com.cyvaza.wireless.util.config.mail;

import com.cyvaza.wireless.util.Tools;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

public class UserGroup
{
  /** 发件人组 */
  private Set<UserMail> userList = null;
  /** 主要名称（实际上为唯一标识） */
  private String name = null;
  /** 关键字 */
  private Set<String> keys = null;
  
  protected UserGroup()
  {
  }
  
  /** 创建团体 */
  static public UserGroup createUserGroup(Element infelement, Map<String, UserMail> userList)
  {
    // Returns null without a name or users attribute, or when none of the listed users resolves.
    // Unknown user keys are dropped silently here.
    if(infelement == null || userList == null)
      return null;
    String name = infelement.attributeValue("name");
    String users = infelement.attributeValue("users");
    if(!Tools.stringIsNotNull(name) || !Tools.stringIsNotNull(users))
      return null;
    
    // 准备团体信息
    UserGroup ug = new UserGroup();
    ug.name = name;
    ug.keys = new HashSet<String>();
    ug.keys.add(ug.name.toLowerCase());
    
    // 在用户要素中制作团体
    String[] slist = Tools.splitToList(users);
    UserMail user = null;
    for(String s : slist)
    {
      if(!Tools.stringIsNotNull(s))
        continue;
      // The lookup is lower-cased to match the lower-cased keys that UserMail stores.
      user = userList.get(s.toLowerCase());
      if(user != null)
        ug.addUser(user);
    }
    if(ug.userList == null || ug.userList.size() <= 0)
    {
      return null;
    }

    // Extra keys are read only once the group is known to have members. Together with the
    // lower-cased name, they become the group's lookup keys in MailList.
    String keys = infelement.attributeValue("keys");
    if(keys != null)
    {
      slist = Tools.splitToList(keys);
      if(slist != null && slist.length > 0)
      {
        for(String s : slist)
          if(Tools.stringIsNotNull(s))
            ug.keys.add(s.toLowerCase());
      }
    }

    return ug;
  }
  
  /** 获取主要名称（实际上为唯一标识） */
  public String getName()
  {
    return name;
  }
  
  /** 获取团体的关键字 */
  public Set<String> getKeys()
  {
    return keys;
  }
  
  /** 获取用户列表 */
  public Set<UserMail> getUsers()
  {
    // Returns the live set itself, so the caller sees later additions.
    return userList;
  }
  
  /** 取用户数量 */
  public int getUserNumber()
  {
    return userList == null ? 0 : userList.size();
  }
  
  /** 添加一个用户 */
  public void addUser( UserMail user )
  {
    // Lazy creation and add happen under the instance lock, so concurrent adds cannot create two
    // sets. The LinkedHashSet keeps insertion order. Because UserMail does not override equals, it
    // only drops the same object added twice.
    synchronized(this)
    {
      if( userList == null )
        userList = new LinkedHashSet<UserMail>();
      userList.add(user);
    }
  }
  
  /** 添加一组用户 */
  public void addUsers( Set<UserMail> users )
  {
    if( users != null )
      for( UserMail user : users )
        addUser( user );
  }
  
  public String getFullMailList()
  {
    // Requires at least one addUser, since userList stays null until then. A comma is added only
    // once the buffer holds text, so users with no value leave no empty slot.
    StringBuffer strbuf = new StringBuffer();
    for( UserMail user : userList )
      if( Tools.stringIsNotNull(user.getFullEmail()) )
      {
        if( strbuf.length() > 0 )
          strbuf.append(',');
        strbuf.append(user.getFullEmail());
      }
    return strbuf.toString();
  }
  
  public String getMailList()
  {
    StringBuffer strbuf = new StringBuffer();
    for( UserMail user : userList )
      if( Tools.stringIsNotNull(user.getEmail()) )
      {
        if( strbuf.length() > 0 )
          strbuf.append(',');
        strbuf.append(user.getEmail());
      }
    return strbuf.toString();
  }
  
  public String getMobileList()
  {
    // For example, members with mobiles A, none and B give "A,B", since UserMail stores a blank
    // mobile as null.
    StringBuffer strbuf = new StringBuffer();
    for( UserMail user : userList )
      if( Tools.stringIsNotNull(user.getMobile()) )
      {
        if( strbuf.length() > 0 )
          strbuf.append(',');
        strbuf.append(user.getMobile());
      }
    return strbuf.toString();
  }
}
