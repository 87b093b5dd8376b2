package com.jalvibex.palette.model;

/**
 * Map keyed by palette ids: keys keep their insertion order and original spelling, and lookups
 * ignore case, so "UserTask" and "usertask" name the same entry. Keys must not be null.
 */
public class LinkedCaseInsensitiveMap<V> extends org.springframework.util.LinkedCaseInsensitiveMap<V> {
}
