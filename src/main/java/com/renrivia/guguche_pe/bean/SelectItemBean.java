/*
 * Plain data holder for one row of a vehicle picker. Each constructor fills only the fields that
 * one kind of row needs, whether a letter index, a brand, a series or a model, and leaves the rest
 * null, 0 or false. The remaining fields are set through the setters.
 */
package com.renrivia.guguche_pe.bean;

public class SelectItemBean {
    private String vehilename;
    private String index;
    /**
     * Kept as an int year, while the stop year below is kept as text.
     */
    private int saleyear;//上市时间
    private String stopYear;//停产年份
    private String name;
    private int makeyear;
    private String geartype;
    private String output;//排量
    private String vehiclekey;

    public SelectItemBean() {
    }

    //首字母索引适配
    public SelectItemBean(String name) {
        // Only name is set; index, vehiclekey and all other fields stay null or 0.
        this.name = name;
    }

    /**
     * 品牌索引
     *
     * @param vehiclekey 品牌id
     * @param index      索引
     * @param name       品牌名称
     */
    public SelectItemBean(String vehiclekey, String index, String name) {
        this.vehiclekey = vehiclekey;
        this.index = index;
        this.name = name;
    }

    /**
     * 车型条目
     *
     * @param index
     * @param vehiclekey
     * @param saleyear
     * @param stopYear
     * @param name
     * @param makeyear
     * @param geartype
     * @param output
     */
    public SelectItemBean(String index, String vehiclekey, int saleyear, String stopYear, String name, int makeyear, String geartype, String output) {
        // Here index comes first and vehiclekey second, the reverse of the brand constructor; both
        // are Strings, so arguments given in the other order land in the wrong fields without a
        // compile error.
        this.index = index;
        this.vehiclekey = vehiclekey;
        this.saleyear = saleyear;
        this.stopYear = stopYear;
        this.name = name;
        this.makeyear = makeyear;
        this.geartype = geartype;
        this.output = output;
    }

    /**
     * 车系条目
     *
     * @param vehiclekey
     * @param name
     */
    public SelectItemBean(String vehiclekey, String name) {
        // Any call with two Strings builds a series row, with index left null.
        this.vehiclekey = vehiclekey;
        this.name = name;
    }


    /**
     * isTop and familyArray have no constructor parameter, and neither does vehilename; they are
     * set only through their setters.
     */
    private boolean isTop;
    private String familyArray;

    public String getVehiclekey() {
        return vehiclekey;
    }

    public void setVehiclekey(String vehiclekey) {
        this.vehiclekey = vehiclekey;
    }

    public String getGeartype() {
        return geartype;
    }

    public void setGeartype(String geartype) {
        this.geartype = geartype;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public String getVehilename() {
        return vehilename;
    }

    public void setVehilename(String vehilename) {
        this.vehilename = vehilename;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public int getSaleyear() {
        return saleyear;
    }

    public void setSaleyear(int saleyear) {
        this.saleyear = saleyear;
    }

    public String getStopYear() {
        return stopYear;
    }

    public void setStopYear(String stopYear) {
        this.stopYear = stopYear;
    }

    public int getMakeyear() {
        return makeyear;
    }

    public void setMakeyear(int makeyear) {
        this.makeyear = makeyear;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isTop() {
        return isTop;
    }

    public void setTop(boolean top) {
        isTop = top;
    }

    public String getFamilyArray() {
        return familyArray;
    }

    public void setFamilyArray(String familyArray) {
        this.familyArray = familyArray;
    }
}
