package com.cyvaza.wireless.util.emoji;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.conn.UrlConnectWithCookie;
import com.cyvaza.wireless.util.img.ImageUtils;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class EmojiMain {
    /**
     * Passed as the second setTimeout argument, 20000 ms; the first argument is 2000 ms.
     */
    private static final int Request_Timeout = 20 * 1000;
    public static final String emojiJsonUrl = "http://emoji-table.example/iOSEmoji/table_html/ios6/emoji_ios6.json";

    public static void main(String[] agrs) {
        UrlConnectWithCookie connect = new UrlConnectWithCookie();
        connect.setTimeout(2 * 1000, Request_Timeout);
        connect.setUrl(emojiJsonUrl);
        // Any status other than 200 ends the run without writing the XML.
        int state = connect.connect();
        if (state == 200) {
            Document document = DocumentHelper.createDocument();
            document.setXMLEncoding("utf-8");

            Element docRoot = document.addElement("emojis");

            // The response must be a top-level JSON array.
            JSONArray retBody = (JSONArray) connect.getResultAsJson();
            System.out.println("emoji size:" + retBody.size());
            for (int i = 0; i < retBody.size(); i++) {
                JSONObject emojson = retBody.getJSONObject(i);
                String unicode = emojson.getString("unicode");
                Integer dunicode = 0;
                if (Tools.stringIsNotNull(unicode)) {
                    // The hex code is turned into decimal for the image file name; an empty code
                    // leaves 0, so "0.png" is requested.
                    dunicode = Integer.parseInt(unicode, 16);
                }
                String img = "http://emoji-table.example/iOSEmoji/table_html/ios6/img/" + dunicode + ".png";

                UrlConnectWithCookie imgUrl = new UrlConnectWithCookie(img);
                imgUrl.setTimeout(2 * 1000, Request_Timeout);
                state = imgUrl.connect();
                if (state == 200) {
                    // 解析图片信息
                    byte[] imageBody = imgUrl.getBody();
                    // The local copy is named by the hex code, not by the decimal number used in
                    // the download URL.
                    Tools.writeFileBytes("E:\\emoji\\images\\" + unicode + ".png", imageBody);

                    // 产生22像素的大小的图片本地缓存
                    byte[] imageBody22 = getResizeImageByte(imageBody, 22, 22);
                    // getResizeImageByte returns null when the image cannot be decoded or resized.
                    Tools.writeFileBytes("E:\\emoji\\images\\i22\\" + unicode + ".png", imageBody22);
                }

                String utf8 = emojson.getString("utf8");
                String utf16 = emojson.getString("utf16");

                System.err.println("emoji unicode:" + unicode);
                System.err.println("emoji dunicode:" + dunicode);
                System.err.println("emoji img:" + img);
                System.err.println("emoji utf8:" + utf8);

                String hexutf8 = utf8;
                if (utf8.length() >= 6) {
                    String u81 = utf8.substring(0, 2);
                    String u82 = utf8.substring(2, 4);
                    String u83 = utf8.substring(4, 6);
                    String u84 = "";
                    if (utf8.length() == 8) {
                        u84 = utf8.substring(6, 8);
                    }
                    hexutf8 = "\\u" + u81 + "\\u" + u82 + "\\u" + u83;
                    if (Tools.stringIsNotNull(u84)) {
                        hexutf8 = hexutf8 + "\\u" + u84;
                    }
                }
                System.err.println("emoji utf8:" + hexutf8);

                String pt = utf16.substring(0, 4);
                String pe = utf16.substring(4);

                String hexutf16 = "\\u" + pt + (pe.length() > 0 ? "\\u" + pe : "");
                System.err.println("emoji utf16:" + hexutf16);

                String docomo = emojson.getString("docomo-utf8");
                String softbank = emojson.getString("softbank-utf8");
                String kddi = emojson.getString("kddi-utf8");

                System.err.println("----------------------------------");

                // 保存表情列表到xml
                Element emojiElement = docRoot.addElement("emoji");
                emojiElement.addAttribute("unicode", unicode);
                // imgurl holds the hex-named file written above, not the remote file name.
                emojiElement.addAttribute("imgurl", unicode + ".png");
                emojiElement.addAttribute("utf8", hexutf8);
                emojiElement.addAttribute("utf16", hexutf16);
                emojiElement.addAttribute("docomo", docomo);
                emojiElement.addAttribute("softbank", softbank);
                emojiElement.addAttribute("kddi", kddi);

            }

            String xml = document.asXML();
            // The XML is written only after every entry has been processed.
            Tools.writeFileBytes("E:\\emoji\\emoji.xml", xml.getBytes());
            System.err.println("-------完成--------");
        }
    }

    /**
     * 生成缩小后图片存档
     */
    public static byte[] getResizeImageByte(byte[] data, int newWidth, int newHeight) {
        // Stays null when reading, resizing or encoding fails, and the caller gets null.
        byte[] newData = null;
        try {
            InputStream input = new ByteArrayInputStream(data);
            BufferedImage image = ImageIO.read(input);// 原图像
            // 图片尺寸调整
            BufferedImage image1 = ImageUtils.resizeImage(image, Image.SCALE_DEFAULT, newWidth, newHeight);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The result is always PNG, whatever format the input was.
            ImageIO.write(image1, "png", output);
            newData = output.toByteArray();
            image1.flush();
            image.flush();
            output.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newData;
    }
}
