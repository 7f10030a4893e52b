package com.renrivia.guguche_pe.bean;

/**
 * 品牌: name, id, first letter (for the letter index) and logo url.
 */
public class Brand {
    private String name;
    private String id;
    private String firstletter;
    private String picurl;

    /**
     * 热门品牌, which has no first letter.
     */
    public Brand(String name, String id, String picurl) {
        this(name, id, "", picurl);
    }

    public Brand(String name, String id, String firstletter, String picurl) {
        this.name = name;
        this.id = id;
        this.firstletter = firstletter;
        this.picurl = picurl;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getFirstletter() {
        return firstletter;
    }

    public String getPicurl() {
        return picurl;
    }
}
