package com.valmenex.terminal.transport.core.types;

/**
 * The remote system as ShellOutputParser.parseOsType reads it from uname and /etc/*release.
 */
public enum OsType {
    Unknown, Linux, Ubuntu, Debian, Raspbian, CentOS, Fedora, RedHat, Suse, Arch, Gentoo, Alpine,
    FreeBSD, OpenBSD, NetBSD, MacOS, Solaris, AIX, Windows, RouterOS
}
