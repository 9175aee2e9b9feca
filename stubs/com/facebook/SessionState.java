// Stand-in for the Facebook SDK 3 SessionState: the states a stand-in Session can be in.
package com.facebook;

public enum SessionState {
    CREATED,
    OPENED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }
}
