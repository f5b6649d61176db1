// Stand-in for the Play services wearable data layer (not served): the data items changed, as the data
// layer hands them to a WearableListenerService.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {

    private final List<DataEvent> events = new ArrayList<>();

    public DataEventBuffer(DataItem... changedItems) {
        for (DataItem item : changedItems) events.add(new DataEvent(item));
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }
}
