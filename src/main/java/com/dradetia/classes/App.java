package com.dradetia.classes;

public class App {
    /**
     * Shared log tag; ClassPanel.setBookIcon logs under it.
     */
    public static final String TAG = "EFParents";
}
