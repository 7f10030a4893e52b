package com.renrivia.guguche_pe.bean;

/**
 * 车家族(车系): id, the index header it is listed under (the factory name) and its name.
 */
public class FamilyItem {
    private String id;
    private String index;
    private String name;

    public FamilyItem(String id, String index, String name) {
        this.id = id;
        this.index = index;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
