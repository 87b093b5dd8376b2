/*
 * Functional contract that returns a Class object for the design REST configuration through its
 * single method.
 */
package com.jalvibex.autoconfigure.design.rest;

@FunctionalInterface
interface DesignRestConfigurationProvider {
    
    Class<?> getConfiguration();
    
}
