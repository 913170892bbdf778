package com.lantarex.drabefen;

import unnamed.RequestToken;

public class Token implements RequestToken {

    /**
     * The constructor is private, so instances are created only from within this class.
     */
    private Token(final String value) {
        this.value = value;
    }

    private final String value;
}
