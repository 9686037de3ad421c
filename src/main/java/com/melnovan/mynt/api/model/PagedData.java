/*
 * Pairs one page of items with the total item count and the page size, so callers can work out how
 * many pages exist.
 */
package com.melnovan.mynt.api.model;

public class PagedData<T> {
    private T items;
    private int total;
    private int pageSize;

    public PagedData() {
    }

    public PagedData(T items, int total, int pageSize) {
        this.items = items;
        this.total = total;
        this.pageSize = pageSize;
    }

    public T getItems() {
        return items;
    }

    public void setItems(T items) {
        this.items = items;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Rounds total over pageSize up: total 25 with size 10 gives 24/10+1 = 3, and total 0 gives 1.
     * A zero pageSize, as after the no-argument constructor, throws ArithmeticException.
     */
    public int getPageCount() {
       return (total - 1) / pageSize + 1;
    }
}
