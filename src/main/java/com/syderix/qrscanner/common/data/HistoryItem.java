/*
 * Holds one scanned record as a plain serializable bean. It has type, format and content strings
 * plus a long time, and each is read and written through its own getter and setter.
 */
package com.syderix.qrscanner.common.data;

import java.io.Serializable;

public class HistoryItem implements Serializable {
    private String type;
    private String format;
    private String content;
    private long time;

    public String getContent() {
        return this.content;
    }

    public String getFormat() {
        return this.format;
    }

    public long getTime() {
        return this.time;
    }

    public String getType() {
        return this.type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Delegates to Object.equals, so two items are equal only when they are the same instance,
     * whatever their fields hold.
     */
    public boolean equals(Object other) {
        return super.equals(other);
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }
}
