/*
 * Stand-in for Glide's builder, with the one setting that the app's module sets: the bitmap
 * format to decode into (field g).
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public final class GlideBuilder {

    public DecodeFormat g;
}
