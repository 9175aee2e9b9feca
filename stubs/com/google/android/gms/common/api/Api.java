// Stand-in for Play services' Api: a named service handed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {

    public Api(String name) {
    }
}
