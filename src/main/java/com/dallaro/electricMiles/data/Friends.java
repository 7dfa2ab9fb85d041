/*
 * Wraps an array of users that starts empty rather than null, and getSample replaces it with the
 * sample users.
 */
package com.dallaro.electricMiles.data;

public class Friends {
    
    User[] friends = new User[0];
    
    public Friends() { }
    
    public User[] getFriends() {
        return friends;
    }

    public static Friends getSample() {
        User[] friends = User.getSamples();
        Friends friend = new Friends();
        friend.friends = friends;        
        return friend;
    }

}
