/*
 * Mutable tree node whose public fields are read and written directly; the constructor starts
 * children as an empty list, so a new node can take children at once.
 */
package com.solronor.entity;

import java.util.ArrayList;
import java.util.List;

public class ParamTreeNode {
    public String value;
    public String pid;
    public String name;
    public boolean selected;
    public List<ParamTreeNode> children;

    public ParamTreeNode(String value, String pid, String name, boolean selected) {
        this.value = value;
        this.pid = pid;
        this.name = name;
        this.selected = selected;
        this.children = new ArrayList<>();
    }
}
