package com.renrivia.guguche_pe.bean;

/**
 * 城市(省份): name, its pinyin (for sorting and the letter index) and id.
 */
public class City {
    private String name;
    private String pinyin;
    private String id;

    public City(String name, String pinyin, String id) {
        this.name = name;
        this.pinyin = pinyin;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getPinyin() {
        return pinyin;
    }

    public String getId() {
        return id;
    }
}
