// Stand-in for the Play services wearable data layer (not served): an item stored under a path.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {

    private final Uri uri;
    final DataMap dataMap;

    DataItem(String path, DataMap dataMap) {
        this.uri = Uri.parse("wear://local" + path);
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return uri;
    }
}
