/*
 * Union-find over the integers 0 to size-1, using path compression in find and union by rank in
 * union, and keeping a running count of how many disjoint sets remain.
 */
package com.renteto.slitherlink.common.collections;

import java.util.ArrayList;

public class DisjointSet {
    private class Node {
        public int parent;
        public int rank;
    }

    private final ArrayList<Node> nodes;
    /**
     * Starts at size and drops by one on each union that joins two different sets.
     */
    private int setCount;
    private int elementCount;

    public DisjointSet(int size) {
        nodes = new ArrayList<Node>(size);
        for (int i = 0; i < size; i++) {
            Node newNode = new Node();
            newNode.parent = i;
            newNode.rank = 0;
            nodes.add(newNode);
        }
        setCount = size;
        elementCount = size;
    }

    public int getSetCount() {
        return setCount;
    }

    public int find(int x) {
        Node node = nodes.get(x);

        if (node.parent == x) {
            return x;
        } else {
            // Path compression: every node visited on the way up is repointed straight at the
            // root.
            node.parent = find(node.parent);
            return node.parent;
        }
    }

    public int union(int a, int b) {
        int aRoot = find(a);
        int bRoot = find(b);

        Node aRootNode = nodes.get(aRoot);
        Node bRootNode = nodes.get(bRoot);

        // Already in one set, so nothing changes and setCount stays the same.
        if (aRoot == bRoot) {
            return aRoot;
        }

        // The tree with the lower rank goes under the other root. On equal rank, a's root wins and
        // its rank grows by one. The new root is returned.
        if (aRootNode.rank > bRootNode.rank) {
            bRootNode.parent = aRoot;
        } else if (aRootNode.rank < bRootNode.rank) {
            aRootNode.parent = bRoot;
            setCount--;
            return bRoot;
            }
        else {
            bRootNode.parent = aRoot;
            aRootNode.rank++;
        }
        setCount--;
        return aRoot;
    }

    /**
     * Counts members by calling find on every element, so each call makes a full pass.
     */
    public int sizeOf(int x) {
        int parent = find(x);
        int count = 0;
        for (int i = 0; i < elementCount; i++) {
            if (find(i) == parent) {
                count++;
            }
        }
        return count;
    }
}
