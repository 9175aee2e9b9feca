// Stand-in for the Facebook SDK 3 GraphObject: a Graph API result wrapping a JSON object.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    JSONObject getInnerJSONObject();
}
