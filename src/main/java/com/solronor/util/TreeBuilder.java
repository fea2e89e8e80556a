/*
 * Turns a flat list of parameter nodes into a forest. Nodes whose pid equals the given id become
 * roots, and each node's children are found by matching pid to the parent's value.
 */
package com.solronor.util;

import com.solronor.entity.ParamTreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TreeBuilder {

    public static List<ParamTreeNode> buildTree(List<ParamTreeNode> data, String pid) {
        Map<String, ParamTreeNode> nodeMap = new HashMap<>();
        List<ParamTreeNode> rootNodes = new ArrayList<>();
        for (ParamTreeNode node : data) {
        	// Duplicate values overwrite earlier nodes in the map, but every matching node still
        	// becomes a root.
        	nodeMap.put(node.value, node);
        	if (node.pid.equals(pid)) {
        		rootNodes.add(node);
        	}
        }
        for (ParamTreeNode root : rootNodes) {
        	buildChildren(nodeMap, root);
        }
        return rootNodes;
    }

    private static void buildChildren(Map<String, ParamTreeNode> nodeMap, ParamTreeNode parent) {
        List<ParamTreeNode> children = new ArrayList<>();
        // Scans all nodes for each parent. For example, with A (pid 0), B (pid A) and C (pid B),
        // buildTree(data, "0") gives [A] with the chain A→B→C.
        for (ParamTreeNode node : nodeMap.values()) {
            if (node.pid.equals(parent.value)) {
                children.add(node);
                buildChildren(nodeMap, node);
            }
        }
        // Replaces any existing list, and leaves get an empty list rather than null.
        parent.children = children;
    }

}
