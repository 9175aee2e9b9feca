// Stand-in for the Facebook SDK 3 HttpMethod: the Graph API verbs.
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
