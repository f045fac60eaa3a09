// Stand-in for the Velocity API (com.velocitypowered.api), not the real proxy.
package com.velocitypowered.api.command;

/** A command whose arguments are the words after the alias. */
public interface SimpleCommand extends InvocableCommand<SimpleCommand.Invocation> {

    interface Invocation extends CommandInvocation<String[]> {
        String alias();
    }
}
