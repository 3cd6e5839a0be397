package com.cyvaza.wireless.util.emoji;

import java.io.Serializable;

public class Emoji implements Serializable {

    private static final long serialVersionUID = -618225697715412713L;
    /**
     * unicode
     */
    private String unicode;
    /**
     * img:64.png
     */
    private String imgUrl;
    /**
     * utf8
     */
    private String utf8;
    /**
     * utf16
     */
    private String utf16;
    /**
     * docomo-utf8
     */
    private String docomo;
    /**
     * softbank-utf8
     */
    private String softbank;
    /**
     * kddi-utf8
     */
    private String kddi;

    /**
     * @return the unicode
     */
    public String getUnicode() {
        return unicode;
    }

    /**
     * @param unicode the unicode to set
     */
    public void setUnicode(String unicode) {
        this.unicode = unicode;
    }

    /**
     * @return the imgUrl
     */
    public String getImgUrl() {
        return imgUrl;
    }

    /**
     * @param imgUrl the imgUrl to set
     */
    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    /**
     * @return the utf8
     */
    public String getUtf8() {
        return utf8;
    }

    /**
     * @param utf8 the utf8 to set
     */
    public void setUtf8(String utf8) {
        this.utf8 = utf8;
    }

    /**
     * @return the utf16
     */
    public String getUtf16() {
        return utf16;
    }

    /**
     * @param utf16 the utf16 to set
     */
    public void setUtf16(String utf16) {
        this.utf16 = utf16;
    }

    /**
     * @return the docomo
     */
    public String getDocomo() {
        return docomo;
    }

    /**
     * @param docomo the docomo to set
     */
    public void setDocomo(String docomo) {
        this.docomo = docomo;
    }

    /**
     * @return the softbank
     */
    public String getSoftbank() {
        return softbank;
    }

    /**
     * @param softbank the softbank to set
     */
    public void setSoftbank(String softbank) {
        this.softbank = softbank;
    }

    /**
     * @return the kddi
     */
    public String getKddi() {
        return kddi;
    }

    /**
     * @param kddi the kddi to set
     */
    public void setKddi(String kddi) {
        this.kddi = kddi;
    }
}
