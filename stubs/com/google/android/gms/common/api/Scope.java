// Stand-in for Play services' Scope: an OAuth scope string handed to
// GoogleApiClient.Builder.addScope.
package com.google.android.gms.common.api;

public final class Scope {

    public Scope(String uri) {
    }
}
