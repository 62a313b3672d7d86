/*
 * Part of the EasyFloat stand-in (see EasyFloat): the open windows by tag.
 */
package com.lzf.easyfloat.core;

import java.util.HashMap;
import java.util.Map;

/**
 * One shared map from tag to window; put replaces any earlier window under the same tag.
 */
public final class FloatingWindowManager {
    public static final FloatingWindowManager INSTANCE = new FloatingWindowManager();

    private final Map<String, FloatingWindowHelper> helpers = new HashMap<>();

    private FloatingWindowManager() {
    }

    public FloatingWindowHelper getHelper(String tag) {
        return helpers.get(tag);
    }

    public void put(String tag, FloatingWindowHelper helper) {
        helpers.put(tag, helper);
    }

    public FloatingWindowHelper remove(String tag) {
        return helpers.remove(tag);
    }
}
