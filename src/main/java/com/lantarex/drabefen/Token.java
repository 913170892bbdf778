/*
 * A RequestContext holding one final string; the private constructor blocks ordinary construction
 * from other Java classes.
 */
package com.lantarex.drabefen;

import unnamed.RequestContext;

public class Token implements RequestContext {

    private Token(final String value) {
        this.value = value;
    }

    private final String value;
}
