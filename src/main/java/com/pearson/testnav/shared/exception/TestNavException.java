package com.pearson.testnav.shared.exception;

/**
 * An error with a code the page understands, such as "1021" for a missing response file.
 */
public class TestNavException extends RuntimeException {
    public final String code;

    public TestNavException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
