/*
 * Mutable holder of one x and y integer pair, read and written through plain accessors.
 */
package com.solronor.common;

public class DeleteDataXyVO {
    private int x;
    private int y;

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
