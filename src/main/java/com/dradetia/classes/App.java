package com.dradetia.classes;

public class App {
    /**
     * Shared log tag; every class logs under it.
     */
    public static final String TAG = "EFParents";
}
