/*
 * Stand-in for Glide's module interface (GlideModule), under the name that the app calls it by:
 * a module adjusts the builder before Glide is built.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {

    void a(GlideBuilder builder);
}
