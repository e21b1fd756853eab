// Stand-in for the faba5 Android utils library's LoginMethod: the members this app calls.
package com.faba5.android.utils.server.config.login;

/** A login method by its numeric value; toString is the label shown in the spinner. */
public class LoginMethod {
    private final int value;

    public LoginMethod(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LoginMethod && ((LoginMethod) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        switch (value) {
            case 1:
                return "User name and password";
            case 2:
                return "Certificate";
            default:
                return "Login method " + value;
        }
    }
}
