/*
 * Represents one mail recipient read from a dom4j user element: name, mail address, optional
 * mobile and a set of lower-case lookup keys. Only createUserMail can build one, since the
 * constructor is private. MailList maps each key to the returned object.
 */
package com.cyvaza.wireless.util.config.mail;

import com.cyvaza.wireless.util.Tools;

import java.util.HashSet;
import java.util.Set;

import org.dom4j.Element;

public class UserMail
{
  /** 关键字 */
  private Set<String> keys = null;
  /** 主要名称（实际上为唯一标识） */
  private String name = null;
  /** 电子邮件地址 */
  private String email = null;
  /** 完整名称+电子邮件地址 */
  private String fullEmail = null;
  /** 移动电话 */
  private String mobile = null;

  private UserMail()
  {
  }
  
  /** 创建用户 */
  static public UserMail createUserMail(Element infelement)
  {
    if(infelement == null)
      return null;
    UserMail user = new UserMail();
    user.name = infelement.attributeValue("name");
    user.email = infelement.attributeValue("mail");
    // name and mail are required; without either, the element is rejected with null.
    if(!Tools.stringIsNotNull(user.name) || !Tools.stringIsNotNull(user.email))
      return null;
    user.mobile = infelement.attributeValue("mobile");
    // A blank mobile becomes null, so UserGroup.getMobileList skips it.
    if(!Tools.stringIsNotNull(user.mobile))
      user.mobile = null;
    user.keys = new HashSet<String>();
    user.keys.add(user.name.toLowerCase());
    // The part before '@' becomes an extra key, e.g. a mail starting "Ops@" adds key "ops". npos >
    // 0 skips a missing '@' (-1) and one in first place.
    int npos = user.email.indexOf('@');
    if(npos > 0)
      user.keys.add(user.email.substring(0, npos).toLowerCase());
    // Built as name<mail>, e.g. name "Ops" gives "Ops<" + mail + ">".
    user.fullEmail = new StringBuffer(user.name).append('<').append(user.email).append('>').toString();

    // Extra keys from the keys attribute are added lower-cased, and duplicates merge in the
    // HashSet.
    String keys = infelement.attributeValue("keys");
    if(keys != null)
    {
      String[] slist = Tools.splitToList(keys);
      if(slist != null && slist.length > 0)
      {
        for(String s : slist)
          if(Tools.stringIsNotNull(s))
            user.keys.add(s.toLowerCase());
      }
    }

    return user;
  }
  
  /** 获取用户的关键字 */
  public Set<String> getKeys()
  {
    return keys;
  }
  
  /** 获取用户的名称 */
  public String getName()
  {
    return name;
  }
  
  /** 获取用户的电子邮件地址 */
  public String getEmail()
  {
    return email;
  }
  
  /** 获取用户的完整名称+电子邮件地址 */
  public String getFullEmail()
  {
    return fullEmail;
  }
  
  /** 获取用户的移动电话 */
  public String getMobile()
  {
    return mobile;
  }
}
