// Stand-in for the Play services wearable data layer (not served): one data layer shared by the phone
// and watch parts of this process.
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {

    private static final DataClient dataClient = new DataClient();
    private static final NodeClient nodeClient = new NodeClient();

    public static DataClient getDataClient(Context context) {
        return dataClient;
    }

    public static NodeClient getNodeClient(Context context) {
        return nodeClient;
    }
}
