package com.raldelio.yiguanmap.model;

/**
 * One flag of data.csv: its name and the absolute path of its image.
 */
public class FlagInfo {
    public String name;
    /**
     * Absolute path, handed straight to ViewHolder.setImage.
     */
    public String imagePath;
}
