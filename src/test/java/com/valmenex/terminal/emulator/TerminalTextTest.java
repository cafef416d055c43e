package com.valmenex.terminal.emulator;

import com.valmenex.terminal.transport.core.types.OsType;
import com.valmenex.terminal.transport.ssh.base.types.ShellType;
import com.valmenex.terminal.utils.ShellOutputParser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * How received text is kept (scrollback, line controls) and how shell output is read.
 */
public class TerminalTextTest {

    @Test
    public void emulatorKeepsTheLastLinesWithinTheScrollbackSize() {
        TerminalEmulator emulator = new TerminalEmulator();
        emulator.append("one\r\ntwo\r\nthree\r\n");
        emulator.setScrollbackSize(3);
        assertEquals("two\nthree\n", emulator.getText());
        emulator.append("four\r\nfive");
        assertEquals("four\nfive", emulator.getText().substring(emulator.getText().indexOf("four")));
        assertEquals(3, emulator.getLastLines(10).size());
    }

    @Test
    public void emulatorFollowsLineControlsAndHidesEscapeSequences() {
        TerminalEmulator emulator = new TerminalEmulator();
        List<String> oscs = new ArrayList<>();
        emulator.setOscListener(oscs::add);
        emulator.append("\u001b[1;32mgreen\u001b[0m plain\rG\u001b]0;title\u0007\u001b[K\n");
        emulator.append("abc\b\bX\tY\u001b]777;x\u001b\\");
        assertEquals("G\naXc     Y", emulator.getText());
        assertEquals(Arrays.asList("0;title", "777;x"), oscs);
        emulator.append("\u001b[H\u001b[2Jcleared");
        assertEquals("cleared", emulator.getText());
    }

    @Test
    public void shellOutputGivesOsTypeShellAndHistory() {
        assertEquals(OsType.Raspbian, ShellOutputParser.parseOsType(
                "Linux\n\"PRETTY_NAME=\"Raspbian GNU/Linux 10\" NAME=\"Raspbian\" ID=raspbian ID_LIKE=debian\""));
        assertEquals(OsType.CentOS, ShellOutputParser.parseOsType("Linux \"NAME=\"CentOS\" ID=\"centos\" ID_LIKE=\"rhel fedora\"\""));
        assertEquals(OsType.Linux, ShellOutputParser.parseOsType("Linux\n\"\""));
        assertEquals(OsType.MacOS, ShellOutputParser.parseOsType("Darwin\n"));
        assertEquals(OsType.Unknown, ShellOutputParser.parseOsType(OsType.Unknown.name()));
        assertEquals(ShellType.zsh, ShellOutputParser.parseShellType("/usr/bin/zsh\n"));
        assertEquals(ShellType.unknown, ShellOutputParser.parseShellType(""));
        assertEquals(Arrays.asList("git status", "ls"),
                ShellOutputParser.parseHistory(": 1700000000:0;git status\n\n#1700000001\nls\n"));
    }
}
