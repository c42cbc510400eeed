/*
 * Stand-in for Glide 3's DiskCacheStrategy under its shrunk name ("b", renamed b_2 by the
 * decompiler); e_2 hands each value on to com.bumptech.glide.load.engine.DiskCacheStrategy.
 */
package com.bumptech.glide.load.b;

public enum b_2 {
    NONE
}
