// Stand-in for Sceneform's com.google.ar.sceneform.NodeParent (not served here): what holds child nodes (a Node or the Scene).
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class NodeParent {
    private final ArrayList<Node> children = new ArrayList<>();

    public List<Node> getChildren() {
        return Collections.unmodifiableList(children);
    }

    void addChildInternal(Node child) {
        children.add(child);
    }

    void removeChildInternal(Node child) {
        children.remove(child);
    }

    List<Node> childrenSnapshot() {
        return new ArrayList<>(children);
    }
}
