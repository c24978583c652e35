/*
 * Holds a page number, a label and a total; the constructor takes total first.
 */
package com.app.model;

public class PageInfo {
    public int page;
    public String label;
    public int total;

    public PageInfo(int total, int page, String label) {
        this.page = page;
        this.label = label;
        this.total = total;
    }
}
