/*
 * Mutable holder that pairs an x and a y integer position with a message string, each read and
 * written through a plain getter and setter.
 */
package com.solronor.common;

public class CheckInvalidCells {
    private int x;
    private int y;
    private String message;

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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
