/*
 * Part of the EasyFloat stand-in (see EasyFloat): when a window shows; ALL_TIME is over every app.
 */
package com.lzf.easyfloat.enums;

public enum ShowPattern {
    ALL_TIME
}
