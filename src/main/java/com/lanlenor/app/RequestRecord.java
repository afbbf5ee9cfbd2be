/*
 * A logged request, Serializable so that lists of records can travel in an Intent extra.
 */
package com.lanlenor.app;

import java.io.Serializable;

/**
 * 一次网络请求的日志记录，通过Intent传给日志页面
 */
public class RequestRecord implements Serializable {
    public String url;
    public String type;
    public long startTime;
    public long endTime;
    public String status;
}
