package com.ixmedex.sdk.ibeacon;

public final class R {

    private R() {
        // Uninstantiable
    }

}
