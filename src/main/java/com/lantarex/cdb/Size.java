/*
 * Stores a width and height in an android Point, with width as x and height as y. getCore exposes
 * that same mutable Point within the package.
 */
package com.lantarex.cdb;

import android.graphics.Point;

public class Size {
    private Point core;

    public Size(int width, int height) {
        core = new Point(width, height);
    }

    Point getCore() {
        return core;
    }

    protected int getHeight() {
        return core.y;
    }

    protected int getWidth() {
        return core.x;
    }
}
