// Stand-in for the Play services wearable data layer (not served): holds the latest data item under each
// path. Handing changed items to the other device's WearableListenerService is left to the run or test.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataClient {

    private final Map<String, DataItem> items = new ConcurrentHashMap<>();

    DataClient() {
    }

    public Task<DataItem> putDataItem(PutDataRequest request) {
        DataItem item = new DataItem(request.path, new DataMap(request.dataMap));
        items.put(request.path, item);
        return Tasks.forResult(item);
    }

    // Completes with null where no item has been put under the uri's path.
    public Task<DataItem> getDataItem(Uri uri) {
        DataItem item = items.get(uri.getPath());
        return Tasks.forResult(item);
    }
}
