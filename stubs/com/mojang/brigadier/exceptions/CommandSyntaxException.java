// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: an unknown, refused or incomplete command line.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * This takes a plain string; Brigadier's takes an exception type and a message.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
