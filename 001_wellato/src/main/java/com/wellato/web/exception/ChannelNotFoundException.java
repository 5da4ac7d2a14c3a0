/*
 * Unchecked exception whose no-argument form carries a fixed default message.
 */
package com.wellato.web.exception;

public class ChannelNotFoundException extends RuntimeException {

    private static String MESSAGE = "Channel not build";

    public ChannelNotFoundException() {
        super(MESSAGE);
    }

    public ChannelNotFoundException(String msg) {
        super(msg);
    }
}
