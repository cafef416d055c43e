/*
 * Runnable that executes one command on a given exec channel and passes the output, which is empty
 * if the channel is null, to the result callback on the running thread.
 */
package com.valmenex.terminal.transport.ssh.exec;

import com.jcraft.jsch.ChannelExec;

public class CommandTask implements Runnable {

  private final String command;

  private final ResultCallback callback;

  private CommandExecutor executor;

  CommandTask(ChannelExec exec, String command, ResultCallback callback) {
    this.command = command;
    this.callback = callback;

    executor = new CommandExecutor(exec);
  }

  @Override
  public void run() {
    callback.onResult(executor.execute(command));
  }

  public interface ResultCallback {
    void onResult(String output);
  }

  public interface OnFinishedListener {
    void onFinished();
  }
}
