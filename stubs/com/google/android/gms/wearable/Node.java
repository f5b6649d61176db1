// Stand-in for the Play services wearable data layer (not served): a connected device.
package com.google.android.gms.wearable;

public interface Node {
}
