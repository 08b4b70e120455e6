/*
 * Stand-in for the analytics library's entry class, under the name that the app calls it by.
 * Analytics are a remote service that can't be had here: the one instance records nothing.
 */
package com.squareup.a;

public final class a {

    public static final a a = new a();

    private a() {
    }
}
