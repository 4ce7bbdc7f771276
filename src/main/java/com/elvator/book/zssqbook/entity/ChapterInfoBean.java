/*
 * Holds one chapter's title and text, picks which text to show, and checks the title against a
 * fixed server notice.
 */
package com.elvator.book.zssqbook.entity;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class ChapterInfoBean {
    private String body;
    private String cpContent;
    private String title;

    public static boolean isContainChinese(String str) {
        return Pattern.compile("[一-龥]").matcher(str).find();
    }

    public String getBody() {
        return this.body;
    }

    /**
     * Prefers cpContent over body when cpContent is non-empty. If the chosen text is empty or has
     * no character in the 一 to 龥 range, a fixed notice is returned instead.
     */
    public String getContent() {
        String str = this.body;
        if (!TextUtils.isEmpty(this.cpContent)) {
            str = this.cpContent;
        }
        return (TextUtils.isEmpty(str) || !isContainChinese(str)) ? "    此章节或为收费内容，无法加载到章节内容！" : str;
    }

    public String getCpContent() {
        return this.cpContent;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * False only when the title exactly equals the fixed notice string, so a null title counts as
     * valid.
     */
    public boolean isValid() {
        return !TextUtils.equals("您当前使用的版本过低，已停止服务！", this.title);
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCpContent(String cpContent) {
        this.cpContent = cpContent;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
