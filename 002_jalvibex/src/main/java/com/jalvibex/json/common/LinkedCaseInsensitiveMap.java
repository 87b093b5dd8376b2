package com.jalvibex.json.common;

/**
 * Insertion-ordered map whose String keys match ignoring case.
 */
public class LinkedCaseInsensitiveMap<V> extends org.springframework.util.LinkedCaseInsensitiveMap<V> {
}
