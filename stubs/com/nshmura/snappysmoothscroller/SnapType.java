// Stand-in for com.nshmura.snappysmoothscroller.SnapType of SnappySmoothScroller
// (com.nshmura:snappysmoothscroller), which is not served: only the type the app uses.
package com.nshmura.snappysmoothscroller;

public enum SnapType {
    CENTER
}
