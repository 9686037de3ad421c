/*
 * Generic holder for one page of data together with its page number and page size.
 */
package com.melnovan.mynt.cloud.api.bean;

public class Page<T> {

    private T data;
    private int page;
    private int pageSize;

    public Page() {

    }

    public Page(T data, int page, int pageSize) {
        this.data = data;
        this.page = page;
        this.pageSize = pageSize;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * Divides by pageSize, so a Page built with the no-arg constructor (pageSize 0) throws
     * ArithmeticException; e.g. page 25 with pageSize 10 gives 24 / 10 + 1 = 3.
     */
    public int getPageCount() {
        return (page - 1) / pageSize + 1;
    }

}
