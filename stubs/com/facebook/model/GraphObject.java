// Stand-in for the Facebook SDK's GraphObject (a sign-in service, not rebuilt): named properties.
package com.facebook.model;

import android.os.Bundle;

public class GraphObject {
    final Bundle properties;

    GraphObject(Bundle properties) {
        this.properties = properties;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }
}
