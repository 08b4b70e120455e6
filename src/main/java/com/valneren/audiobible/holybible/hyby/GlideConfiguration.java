/*
 * Receives a Glide builder through the library's configuration callback and stores the
 * PREFER_ARGB_8888 decode format in one of its fields.
 */
package com.valneren.audiobible.holybible.hyby;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {

    @Override
    public final void a(GlideBuilder builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
