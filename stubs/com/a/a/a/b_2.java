// Plain stand-in for a tracing agent: b_2, which records nothing of the states reported.
package com.a.a.a;

public class b_2 {

    public void a(long trace, long operation, byte percent, byte state, Object[] args) {
    }

    public void a(long trace, long operation, byte percent, byte state) {
    }
}
