/*
 * Encodes passwords for storage and matches plain passwords against encoded ones.
 */
package com.jalvibex.design.engine.impl.idm;

public interface DesignPasswordEncoder {

    String encodePassword(String password);

    boolean matches(String password, String encodedPassword);

}
