/*
 * Wraps a ParseUser and derives a compact username from its name.
 */
package com.sybevex.android.viewmodels;

import com.parse.ParseUser;

public class UserViewModel {

    private ParseUser user;

    public UserViewModel(ParseUser user) {
        this.user = user;
    }

    public ParseUser getUser() {
        return user;
    }

    public String username() {
        // Example: "Blue Sky" becomes "bluesky".
        return user.getString("name").replace(" ", "").toLowerCase();
    }
}
