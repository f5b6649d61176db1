// Stand-in for the Play services wearable data layer (not served): no watch is connected until a run or
// test adds one to connectedNodes.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NodeClient {

    public static final List<Node> connectedNodes = new CopyOnWriteArrayList<>();

    NodeClient() {
    }

    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult((List<Node>) new ArrayList<>(connectedNodes));
    }
}
