/*
 * An immutable value that pairs a slot's code id with an int scene. AdPreloader reads the code id;
 * the tests build slots with scenes 0 and 1.
 */
package com.lannevel.union.sdk;

/**
 * Where an ad is shown: the slot's code id and the scene that picks the layout.
 */
public class UnionAdSlot {
    private final String codeId;
    private final int scene;

    public UnionAdSlot(String codeId, int scene) {
        this.codeId = codeId;
        this.scene = scene;
    }

    public String getCodeId() {
        return codeId;
    }

    public int getScene() {
        return scene;
    }
}
