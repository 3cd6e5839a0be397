/*
 * Singleton that loads the emoji.xml resource through ConfigObject, which calls refresh with the
 * root element on load. refresh builds the Emoji list and then three index-aligned arrays used by
 * pages: tagged codes, converted utf16 text and image file names. Each getter calls
 * m_config.check() before returning the cached field, so a load made by ConfigObject updates the
 * data through refresh first.
 */
package com.cyvaza.wireless.util.emoji;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.config.ConfigObject;
import com.cyvaza.wireless.util.config.configer.Xml4jConfigInterface;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * 表情资源xml装载类. 可以取到表情列表与相关表达式
 */
public class EmojiXmlReader implements Xml4jConfigInterface {
    /**
     * Created eagerly, so the config object is set up when the class loads.
     */
    private static EmojiXmlReader emojiXmlReader = new EmojiXmlReader();

    /**
     * Replaced as a whole by refresh, never changed in place.
     */
    private List<Emoji> emojiList;
    /** 文本包处理器 */
    private ConfigObject m_config = null;
    /**
     * The three arrays share the list's indexes, so entry i in each refers to the same emoji.
     */
    public String[] unicodeArray = null;// 表情编码
    public String[] utf16codeArray = null;// 表情信息
    public String[] imgArray = null;// 可显示图片的地址列表

    private EmojiXmlReader() {
        m_config = new ConfigObject(Tools.getResourceFileName("emoji.xml"));
        // Registers this reader as the callback whose refresh receives the parsed root.
        m_config.setXml4jConfigInterface(this);
    }

    public static EmojiXmlReader getInstance() {
        return emojiXmlReader;
    }

    public List<Emoji> getEmojiList() {
        // Lets ConfigObject load the file if needed before the list is returned.
        m_config.check();
        return emojiList;
    }

    /**
     * 表情unicode
     *
     * @return -
     */
    public String[] getUnicodeArray() {
        m_config.check();
        return unicodeArray;
    }

    /**
     * 表情utf16编码
     *
     * @return -
     */
    public String[] getUtf16codeArray() {
        m_config.check();
        return utf16codeArray;
    }

    /**
     * 表情图片文件名
     *
     * @return -
     */
    public String[] getImgArray() {
        m_config.check();
        return imgArray;
    }

    // 获得(表情与文字)与(表情与图片)映射关系的数组，为页面方面使用
    public void loadEmojiNCharCodeArray() {
        // A null or empty list leaves the previous arrays as they were.
        if (emojiList != null && emojiList.size() > 0) {
            unicodeArray = new String[emojiList.size()];
            utf16codeArray = new String[emojiList.size()];
            imgArray = new String[emojiList.size()];

            for (int i = 0; i < emojiList.size(); i++) {
                Emoji emoji = emojiList.get(i);
                // Wraps the code in a tag, so "ABC" becomes "[e]ABC[/e]".
                unicodeArray[i] = "[e]" + emoji.getUnicode() + "[/e]";
                // 为页面表情与表情关联作映射
                utf16codeArray[i] = EmojiUtils.unicode2Utf8(emoji.getUtf16());
                imgArray[i] = emoji.getImgUrl();// 图片名字信息
            }
        }
    }

    // 装载数据，当文件经过ConfigObject装载时，会调用refresh使文件对象得到刷新。
    @SuppressWarnings("unchecked")
    @Override
    public void refresh(Element root) {
        // Every child of the root is treated as an emoji, whatever its element name.
        List<Element> emojiItems = root.elements();
        // A file with no children keeps the old list and arrays.
        if (emojiItems == null || emojiItems.size() == 0) {
            return;
        }

        List<Emoji> emojis = new ArrayList<Emoji>();

        for (int i = 0; i < emojiItems.size(); i++) {
            Emoji emoji = new Emoji();

            Element item = emojiItems.get(i);
            // 解析单独字段
            Attribute unicodeAttr = item.attribute("unicode");
            Attribute imgurlAttr = item.attribute("imgurl");
            Attribute utf8Attr = item.attribute("utf8");
            Attribute utf16Attr = item.attribute("utf16");
            Attribute docomoAttr = item.attribute("docomo");
            Attribute softbankAttr = item.attribute("softbank");
            Attribute kddiAttr = item.attribute("kddi");

            // All seven attributes must be present; a missing one makes attribute() return null,
            // and getValue then throws and ends refresh before emojiList is replaced.
            String unicode = unicodeAttr.getValue();
            String imgurl = imgurlAttr.getValue();
            String utf8 = utf8Attr.getValue();
            String utf16 = utf16Attr.getValue();
            String docomo = docomoAttr.getValue();
            String softbank = softbankAttr.getValue();
            String kddi = kddiAttr.getValue();

            emoji.setDocomo(docomo);
            emoji.setImgUrl(imgurl);
            emoji.setKddi(kddi);
            emoji.setSoftbank(softbank);
            emoji.setUnicode(unicode);
            emoji.setUtf16(utf16);
            emoji.setUtf8(utf8);

            // 多个节点放到emojiList列表中
            emojis.add(emoji);
        }
        // The new list is swapped in only after every item has parsed, so getters see either the
        // old list or the complete new one.
        emojiList = emojis;
        // 更新上表情unicode与表情映射
        loadEmojiNCharCodeArray();
    }
}
