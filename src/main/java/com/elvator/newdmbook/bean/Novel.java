/*
 * Mutable record of one downloadable novel, with its file hash, size, download count, dates held
 * as longs, and mirror data. In a list it is shown by name, with a description of author and
 * download count, and its spoken text joins the two.
 */
package com.elvator.newdmbook.bean;

import android.text.TextUtils;

import com.elvator.common.ListItem;

public class Novel extends ListItem {
    private String name;
    private String author;
    private String remark;
    private String fileMd5;
    private long fileSize;
    private int downloadNum;
    private int id;
    private int lv;
    /**
     * updateDate and cdate are stored as longs as received, and nothing here converts them to a
     * date.
     */
    private long updateDate;
    private int oid;
    private long cdate;
    private int mirror;
    private String mirrorDesc;


    public String getAuthor() {
        return author;
    }

    public long getCdate() {
        return cdate;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike. The fallback is written into the author field
     * itself, so after the first call getAuthor also returns 未知. Example: author null and
     * downloadNum 42 give "作者：未知，下载量：42".
     */
    @Override
    protected String getDescription() {
        StringBuilder builder = new StringBuilder();
        if (TextUtils.isEmpty(author)) {
            author = "未知";
        }
        return builder.append("作者：").append(author).append("，").append("下载量：").append(downloadNum).toString();
    }

    public int getDownloadNum() {
        return downloadNum;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getId() {
        return id;
    }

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

    public String getRemark() {
        return remark;
    }

    /**
     * Example: name "书" with the description above gives "书，作者：未知，下载量：42". getDescription never
     * returns null, so no null check is needed here.
     */
    @Override
    protected String getSpeakString() {
        return getItem() + "，" + getDescription();
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCdate(long cdate) {
        this.cdate = cdate;
    }

    public void setDownloadNum(int downloadNum) {
        this.downloadNum = downloadNum;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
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

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }
}
