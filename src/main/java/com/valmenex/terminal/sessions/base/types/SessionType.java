/*
 * Names the three kinds of session: terminal, file system and background.
 */
package com.valmenex.terminal.sessions.base.types;

public enum SessionType {
    Terminal, FileSystem, Background
}
