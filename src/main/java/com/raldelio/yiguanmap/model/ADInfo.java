/*
 * Holds one ad's picture, read and written through the pic property.
 */
package com.raldelio.yiguanmap.model;

/**
 * 广告 (assets/ad/ad.json)
 */
public class ADInfo {
    private String pic;

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }
}
