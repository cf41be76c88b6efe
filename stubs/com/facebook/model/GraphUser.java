// Stand-in for the Facebook SDK's GraphUser (a sign-in service, not rebuilt): the signed-in
// account's fields; the location is a place whose "name" is the given location.
package com.facebook.model;

import android.os.Bundle;

public class GraphUser extends GraphObject {
    public GraphUser(Bundle account) {
        super(account);
    }

    public String getId() {
        return properties.getString("id");
    }

    public String getBirthday() {
        return properties.getString("birthday");
    }

    public String getLastName() {
        return properties.getString("last_name");
    }

    public String getFirstName() {
        return properties.getString("first_name");
    }

    public GraphObject getLocation() {
        String location = properties.getString("location");
        if (location == null)
            return null;
        Bundle place = new Bundle();
        place.putString("name", location);
        return new GraphObject(place);
    }
}
