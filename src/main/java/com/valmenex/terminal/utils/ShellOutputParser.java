/*
 * Works out a remote host's operating system, login shell and command history from the raw text
 * that shell commands print, so callers can run a command and hand its output straight in. Each
 * method is static and stateless, and each returns a fallback on null or empty input rather than
 * throwing: Unknown, unknown or an empty list. The two compiled patterns are shared constants.
 */
package com.valmenex.terminal.utils;

import com.valmenex.terminal.transport.core.types.OsType;
import com.valmenex.terminal.transport.ssh.base.types.ShellType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads what ShellHistoryTransport's commands print.
 */
public final class ShellOutputParser {

    /**
     * The ID key must sit at the start or after whitespace or a quote, so VERSION_ID= is skipped
     * because an underscore comes before ID. For "Linux ... ID=ubuntu VERSION_ID=22" group 1 is
     * "ubuntu".
     */
    private static final Pattern RELEASE_ID = Pattern.compile("(?:^|[\\s\"])ID=\"?([A-Za-z0-9_.-]+)");
    /**
     * Matches the zsh extended-history prefix ": <start>:<elapsed>;" at the start of a line.
     */
    private static final Pattern ZSH_EXTENDED = Pattern.compile("^: \\d+:\\d+;");

    private ShellOutputParser() {
    }

    /**
     * From uname's output, followed on Linux by the /etc/*release text (often joined on one
     * line), or from RouterOS's platform name.
     */
    public static OsType parseOsType(String output) {
        if (output == null || output.trim().isEmpty()) {
            return OsType.Unknown;
        }
        String text = output.trim();
        // Only the first word, the kernel or platform name, decides the branch; the later checks
        // compare it in lower case.
        String first = text.split("\\s+")[0].toLowerCase(Locale.US);
        if (first.equals("linux")) {
            Matcher id = RELEASE_ID.matcher(text);
            // Without an ID= key, the whole lower-cased text is searched, so a distribution name
            // anywhere in it can match.
            String release = id.find() ? id.group(1).toLowerCase(Locale.US) : text.toLowerCase(Locale.US);
            // The first entry whose key is contained in the release wins, so the order of this
            // table decides overlaps; the second element must be an exact OsType constant name, or
            // valueOf throws IllegalArgumentException.
            String[][] distributions = {{"raspbian", "Raspbian"}, {"ubuntu", "Ubuntu"}, {"debian", "Debian"},
                    {"centos", "CentOS"}, {"fedora", "Fedora"}, {"rhel", "RedHat"}, {"red hat", "RedHat"},
                    {"suse", "Suse"}, {"sles", "Suse"}, {"arch", "Arch"}, {"gentoo", "Gentoo"},
                    {"alpine", "Alpine"}};
            for (String[] distribution : distributions) {
                if (release.contains(distribution[0])) {
                    return OsType.valueOf(distribution[1]);
                }
            }
            return OsType.Linux;
        }
        if (first.equals("darwin")) {
            return OsType.MacOS;
        }
        if (first.equals("sunos")) {
            return OsType.Solaris;
        }
        if (first.startsWith("cygwin") || first.startsWith("mingw") || first.startsWith("msys")) {
            return OsType.Windows;
        }
        if (first.equals("mikrotik")) {
            return OsType.RouterOS;
        }
        // Any other first word is matched against the constant names, ignoring case.
        for (OsType type : OsType.values()) {
            if (type.name().equalsIgnoreCase(first)) {
                return type;
            }
        }
        return OsType.Unknown;
    }

    /** From the login shell's path ($SHELL). */
    public static ShellType parseShellType(String output) {
        String shell = output == null ? "" : output.trim();
        // With no slash, lastIndexOf gives -1, so the whole string is kept; "/usr/bin/zsh" gives
        // "zsh". The startsWith checks below also accept names such as "bash5".
        shell = shell.substring(shell.lastIndexOf('/') + 1);
        if (shell.startsWith("bash")) {
            return ShellType.bash;
        }
        if (shell.startsWith("zsh")) {
            return ShellType.zsh;
        }
        return ShellType.unknown;
    }

    /**
     * The commands of a bash or zsh history file, oldest first, without timestamps or blank
     * lines.
     */
    public static List<String> parseHistory(String output) {
        List<String> commands = new ArrayList<>();
        if (output == null) {
            return commands;
        }
        // Splits on LF or CRLF, so both line-ending styles give the same commands.
        for (String line : output.split("\\r?\\n")) {
            // Lines of only '#' and digits are bash history timestamps, not commands.
            if (line.matches("#\\d+")) {
                continue;
            }
            // Only the first prefix is removed: ": 1612:0;ls -la" gives "ls -la". Lines that trim
            // to nothing are dropped.
            String command = ZSH_EXTENDED.matcher(line).replaceFirst("").trim();
            if (!command.isEmpty()) {
                commands.add(command);
            }
        }
        return commands;
    }
}
