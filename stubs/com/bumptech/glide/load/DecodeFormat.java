/*
 * Stand-in for Glide's DecodeFormat: the bitmap format that images are decoded into.
 */
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
