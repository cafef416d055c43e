/*
 * Names the remote shells distinguished: bash, zsh, or unknown.
 */
package com.valmenex.terminal.transport.ssh.base.types;

public enum ShellType {
    unknown, bash, zsh
}
