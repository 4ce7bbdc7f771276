/*
 * Mutable record of one category, holding ints and strings for its type, child count, level,
 * mirror and scan directory. As a BeanListItem it uses the name for both its display text and its
 * speech text.
 */
package com.elvator.newdmbook.bean;

import com.elvator.support.ui.BeanListItem;

public class Cate extends BeanListItem {
    /**
     * Kept alongside categoryTypeName, but the setters don't tie the two together, so each must be
     * set on its own.
     */
    private int categoryType;
    private String categoryTypeName;
    private int childNum;
    private int id;
    private boolean vs;
    private int lv;
    /**
     * Paired with mirrorDesc in the same way, with no check that the two agree.
     */
    private int mirror;
    private String mirrorDesc;
    private String name;
    private int oid;
    private String scanDir;

    public int getCategoryType() {
        return categoryType;
    }

    public String getCategoryTypeName() {
        return categoryTypeName;
    }

    public int getChildNum() {
        return childNum;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the name unchanged. getSpeakString does the same, so changing one without the other
     * makes the shown and spoken text differ.
     */
    @Override
    protected String getItem() {
        return name;
    }

    public int getLv() {
        return lv;
    }

    public int getMirror() {
        return mirror;
    }

    public String getMirrorDesc() {
        return mirrorDesc;
    }

    public String getName() {
        return name;
    }

    public int getOid() {
        return oid;
    }

    public String getScanDir() {
        return scanDir;
    }

    @Override
    protected String getSpeakString() {
        return name;
    }

    public boolean isVs() {
        return vs;
    }

    public void setCategoryType(int categoryType) {
        this.categoryType = categoryType;
    }

    public void setCategoryTypeName(String categoryTypeName) {
        this.categoryTypeName = categoryTypeName;
    }

    public void setChildNum(int childNum) {
        this.childNum = childNum;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLv(int lv) {
        this.lv = lv;
    }

    public void setMirror(int mirror) {
        this.mirror = mirror;
    }

    public void setMirrorDesc(String mirrorDesc) {
        this.mirrorDesc = mirrorDesc;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOid(int oid) {
        this.oid = oid;
    }

    public void setScanDir(String scanDir) {
        this.scanDir = scanDir;
    }

    public void setVs(boolean vs) {
        this.vs = vs;
    }
}
