package com.jalvibex.design.engine.impl.idm;

import java.util.Objects;

/**
 * Stores passwords as given and compares them as plain text.
 */
public class NoOpDesignPasswordEncoder implements DesignPasswordEncoder {

    @Override
    public String encodePassword(String password) {
        return password;
    }

    @Override
    public boolean matches(String password, String encodedPassword) {
        return Objects.equals(password, encodedPassword);
    }

}
