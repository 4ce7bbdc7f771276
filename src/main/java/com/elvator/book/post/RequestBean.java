/*
 * Describes a second HTTP request, parsed from JSON, and runs it to extract one playback URL. type
 * selects GET or POST, header is sent as-is, and responseStyle is a path telling
 * requestLiveUrlDatas how to walk the JSON body to the URL string. Any failure along the way gives
 * null rather than an exception.
 */
package com.elvator.book.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.elvator.book.entity.LiveUrlData;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.Map;

public class RequestBean {

    /**
     * 0:GET; 1:POST
     */
    private int type;
    private String link;
    private Map<String, String> header;
    private String responseStyle;

    public int getType() {
        return type;
    }

    public String getLink() {
        return link;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public String getResponseStyle() {
        return responseStyle;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    public void setResponseStyle(String responseStyle) {
        this.responseStyle = responseStyle;
    }

    public LiveUrlData requestLiveUrlDatas() {
        HttpRequest httpRequest;
        // Any type other than 0 is sent as POST.
        if (getType() == 0) {
            httpRequest = HttpRequest.get(link);
        } else {
            httpRequest = HttpRequest.post(link);
        }
        httpRequest.headers(header);
        if (httpRequest.ok()) {
            String body = httpRequest.body();
            String responseStyle = getResponseStyle();
            try {
                // 路径格式: "list:下标 > 类型:键 > ... > 末项"
                String[] split = responseStyle.split(" > ");
                // Segments are separated by " > ". The first picks the root (a list with an index,
                // or an object), the middle ones are type:key steps, and the last is kept verbatim
                // as the third LiveUrlData argument. With fewer than two segments nothing is read.
                if (split.length >= 2) {
                    String format = split[0];
                    String playUrl = split[split.length - 1];
                    if (format.contains("list")) {
                        // Example: "list:2 > object:data > string:url > hd" parses the body as an
                        // array, takes element 2, descends into data, reads url, and returns it
                        // with "hd".
                        String first = format.substring(format.indexOf(":") + 1);
                        int itemIndex = Integer.parseInt(first);
                        JSONObject jsonNode = JSON.parseArray(body).getJSONObject(itemIndex);
                        // The walk stops at the first string step. Each object step descends one
                        // level, and steps of any other type are ignored. Without a string step
                        // the loop ends and null is returned.
                        for (int i = 1; i < split.length - 1; i++) {
                            String type = split[i].split(":")[0];
                            String path = split[i].split(":")[1];
                            if ("string".equals(type)) {
                                String url = jsonNode.getString(path);
                                return new LiveUrlData("播放链接", url, playUrl, null);
                            } else if ("object".equals(type)) {
                                jsonNode = jsonNode.getJSONObject(path);
                            }
                        }
                    } else if (format.contains("object")) {
                        // The same walk, starting from a root object. The first segment only needs
                        // to contain "object", and is checked only when it does not contain
                        // "list".
                        JSONObject jsonNode = JSON.parseObject(body);
                        for (int i = 1; i < split.length - 1; i++) {
                            String type = split[i].split(":")[0];
                            String path = split[i].split(":")[1];
                            if ("string".equals(type)) {
                                String url = jsonNode.getString(path);
                                return new LiveUrlData("播放链接", url, playUrl, null);
                            } else if ("object".equals(type)) {
                                jsonNode = jsonNode.getJSONObject(path);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        // Reached on a non-OK status, on a style with fewer than two segments, on a walk with no
        // string step, or after any exception.
        return null;
    }
}
