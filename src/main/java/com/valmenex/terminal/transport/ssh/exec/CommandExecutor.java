package com.valmenex.terminal.transport.ssh.exec;

import com.valmenex.terminal.utils.StreamUtils;
import com.valmenex.terminal.utils.errors.ErrorReporter;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Runs one command on one exec channel and returns its output as text. On any failure it returns
 * an empty string.
 */
class CommandExecutor {
  private final ChannelExec exec;

  CommandExecutor(ChannelExec exec) {
    this.exec = exec;
  }

  /*
   * read output, read exit status
   */
  private String readOutput(Channel channel, InputStream in) throws IOException {
    byte[] tmp = new byte[1024];
    StringBuilder result = new StringBuilder();

    // If the channel has already closed, only the bytes still buffered are drained. Otherwise
    // reading continues until the channel disconnects and its buffered bytes are read.
    if (channel.isClosed()) {
      while (in.available() > 0) {
        int i = in.read(tmp);
        if (i != -1) {
          result.append(new String(tmp, 0, i));
        }
      }
    } else {
      while (channel.isConnected() || in.available() > 0) {
        int i = in.read(tmp);
        if (i != -1) {
          result.append(new String(tmp, 0, i));
        }
      }
    }

    channel.getExitStatus();

    return result.toString();
  }

  /*
   * execute command, read result and disconnect
   */
  String execute(String commands) {
    String result = "";

    if (exec != null) {
      exec.setCommand(commands);

      try {
        // The stream is taken before connect so that output the command writes right away is not
        // lost.
        InputStream in = exec.getInputStream();
        exec.connect();
        result = readOutput(exec, in);

        if (exec.isConnected()) {
          exec.disconnect();
        }

        StreamUtils.closeQuietly(in);
      } catch (JSchException e) {
        ErrorReporter.getInstance().getLogger().logException(e);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return result;
  }
}
