package com.elvator.book.post;

import b.a.a.a_2;
import b.a.a.e_2;

import com.elvator.book.entity.LiveUrlData;
import com.elvator.support.net.HttpRequest;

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
        if (getType() == 0) {
            httpRequest = HttpRequest.get(link);
        } else {
            httpRequest = HttpRequest.post(link);
        }
        httpRequest.headers(header);
        if (httpRequest.ok()) {
            String ok = httpRequest.body();
            String responseStyle = getResponseStyle();
            try {
                // 路径格式: "list:下标 > 类型:键 > ... > 末项"
                String[] split = responseStyle.split(" > ");
                if (split.length >= 2) {
                    String format = split[0];
                    String playUrl = split[split.length - 1];
                    if (format.contains("list")) {
                        String first = format.substring(format.indexOf(":") + 1);
                        int itemIndex = Integer.parseInt(first);
                        e_2 jsonNode = a_2.b(ok).b(itemIndex);
                        for (int i = 1; i < split.length - 1; i++) {
                            String type = split[i].split(":")[0];
                            String path = split[i].split(":")[1];
                            if ("string".equals(type)) {
                                String string = jsonNode.f(path);
                                LiveUrlData data = new LiveUrlData("播放链接", string, playUrl, null);
                                return data;
                            } else if ("object".equals(type)) {
                                e_2 node = jsonNode.e(path);
                                jsonNode = node;
                            }
                        }
                    } else if (format.contains("object")) {
                        e_2 parseObject = a_2.c(ok);
                        e_2 jsonNode = parseObject;
                        for (int i = 1; i < split.length - 1; i++) {
                            String type = split[i].split(":")[0];
                            String path = split[i].split(":")[1];
                            if ("string".equals(type)) {
                                String string = jsonNode.f(path);
                                LiveUrlData data = new LiveUrlData("播放链接", string, playUrl, null);
                                return data;
                            } else if ("object".equals(type)) {
                                e_2 node = jsonNode.e(path);
                                jsonNode = node;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return null;
    }
}
