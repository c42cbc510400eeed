/*
 * Holds one book's id, name, picture and productID; only the picture has a setter, so it is the
 * only value callers can change.
 */
package com.raldelio.yiguanmap.model;

/**
 * 图书 (basic/book/book.json)
 */
public class BookInfo {
    private String id;
    private String name;
    private String pic;
    private String productID;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getProductID() {
        return productID;
    }
}
