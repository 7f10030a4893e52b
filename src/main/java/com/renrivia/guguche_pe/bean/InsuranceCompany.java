package com.renrivia.guguche_pe.bean;

/**
 * 保险公司: name, first letter (for sorting and the letter index) and id.
 */
public class InsuranceCompany {
    private String name;
    private String firstLetter;
    private String id;

    public InsuranceCompany(String name, String firstLetter, String id) {
        this.name = name;
        this.firstLetter = firstLetter;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public String getId() {
        return id;
    }
}
