package com.raldelio.yiguanmap.ar;

import java.io.Serializable;

/**
 * An AR object from basic/category.xml (&lt;object id name page type src&gt;). The path is the
 * object's folder relative to the data root: its src, until a region's sub-folder is set.
 */
public class ArObjectInfo implements Serializable {
    /**
     * A fixed value keeps serialized objects readable after the class changes. A mismatch would
     * throw InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private int page;
    private String type;
    private String src;
    private String path;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getPath() {
        // Falls back to src until setPath is called with a non-null value.
        return path != null ? path : src;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Currently the same as getPath.
     */
    public String getRelativePath() {
        return getPath();
    }
}
