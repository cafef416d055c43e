/*
 * Extends the SSH transport with one-shot exec commands. If configure is called before the session
 * connects, onSessionConnected runs that command on a new thread, and the callback gets its output
 * there. fetchCommands runs a chain on an IO thread: detect the OS, then read $SHELL, then read
 * the matching history file, each on its own fresh exec channel. The parsed history lines then
 * replace the results list on the Android main thread before the listener fires. setOptions can
 * switch off the OS step, or both the shell and history steps.
 */
package com.valmenex.terminal.transport.ssh.exec;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.valmenex.terminal.utils.ShellOutputParser;
import com.valmenex.terminal.transport.core.types.OsType;
import com.valmenex.terminal.transport.ssh.SshConfig;
import com.valmenex.terminal.transport.ssh.SshCredentials;
import com.valmenex.terminal.transport.ssh.base.transport.SshTransport;
import com.valmenex.terminal.transport.ssh.base.types.ChannelType;
import com.valmenex.terminal.transport.ssh.base.types.ShellType;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShellHistoryTransport extends SshTransport {

  /**
   * Set by configure; while it is null, onSessionConnected starts no command.
   */
  private String command;

  private CommandTask.ResultCallback callback;

  private OsType osType = OsType.Unknown;

  private ShellType shellType = ShellType.unknown;

  /**
   * storeResult clears and refills this same list object, and getResults hands it out directly, so
   * callers holding it see later fetches.
   */
  private List<String> results = new ArrayList<>();

  private boolean historyEnabled = true;

  /**
   * When false, detectOs opens no channel and reports the Unknown name.
   */
  private boolean osDetectEnabled = true;

  public ShellHistoryTransport(String host, int port, String username, String password, String privateKey, String keyPassword, String hostKey, SshCredentials credentials, SshConfig config, int timeout, int compression, int heartbeat) {
    super(host, port, username, password, privateKey, keyPassword, hostKey, credentials, config, timeout, compression, heartbeat, ChannelType.Exec);
  }

  public ShellHistoryTransport(String host, int port, String username, String password, String privateKey, String keyPassword, String hostKey, SshCredentials credentials, SshConfig config, int timeout, int compression, int heartbeat, ChannelType channelType) {
    super(host, port, username, password, privateKey, keyPassword, hostKey, credentials, config, timeout, compression, heartbeat, channelType);
  }

  @Override
  protected void onConnecting() throws JSchException {

  }

  @Override
  protected void onSessionConnected(Session session) throws IOException {
    super.onSessionConnected(session);
    // configure must run before the session connects, or the command is not started here.
    if (command != null) {
      startCommandTask(session);
    }
  }

  @Override
  protected void onChannelOpened(Channel channel, ChannelType type) throws IOException {

  }

  @Override
  protected void onChannelTypeChanged(ChannelType type) {

  }

  @Override
  protected void onDisconnected() {

  }

  private void setOsType(String s) {
    osType = ShellOutputParser.parseOsType(s);
  }

  public void configure(String command, CommandTask.ResultCallback listener) {
    this.command = command;
    this.callback = listener;
  }

  public void setOptions(boolean collectOsInformation, boolean collectHistoryInformation) {
    this.osDetectEnabled = collectOsInformation;
    this.historyEnabled = collectHistoryInformation;
  }

  /**
   * The incoming value is ignored; the shell and history steps read state set by the preceding
   * doOnNext steps instead.
   */
  private ObservableSource<List<String>> historyObservable(String s) throws Exception {
    return createHistoryObservable();
  }

  private ObservableSource<String> shellObservable(String s) throws Exception {
    return createShellObservable();
  }

  private String detectOs() {
    if (osDetectEnabled) {
      // Each query gets its own exec channel because CommandExecutor disconnects the channel after
      // one command. If openChannel returns null, execute returns an empty string.
      CommandExecutor executor = new CommandExecutor((ChannelExec) openChannel(session, ChannelType.Exec));

      String osName = executor.execute("HISTFILE=;SA_OS_TYPE=\"Linux\"\n" +
          "REAL_OS_NAME=`uname`\n" +
          "if [ \"$REAL_OS_NAME\" != \"$SA_OS_TYPE\" ] ;\n" +
          "then\n" +
          "\techo `uname` \n" +
          "else\n" +
          "DISTRIB_ID=\\\"`cat /etc/*release`\\\"\n" +
          "\techo $REAL_OS_NAME;\n" +
          "\techo $DISTRIB_ID;\n" +
          "fi;\n" +
          "exit;\n");
      // shells that reject the script above get a separate query on a fresh channel
      if (osName.contains("bad command")) {
        osName = new CommandExecutor((ChannelExec) openChannel(session, ChannelType.Exec))
            .execute(":put [/system resource get platform]");
      }
      return osName;
    }

    // With OS detection off, this name goes through setOsType in place of command output.
    return OsType.Unknown.name();
  }

  private Observable<String> createShellObservable() {
    return Observable.fromCallable(this::loadShell);
  }

  private Observable<List<String>> createHistoryObservable() {
    return Observable.fromCallable(this::loadHistory);
  }

  private List<String> loadHistory() throws Exception {
    List<String> list = new ArrayList<>();

    if (historyEnabled) {
      ChannelExec channel = (ChannelExec) openChannel(session, ChannelType.Exec);
      if (channel != null) {
        CommandExecutor executor = new CommandExecutor(channel);
        // Bash reads .bash_history; any other shell type, including unknown, reads .zsh_history.
        // Both paths are relative to the remote working directory, and a short sleep follows the
        // cat.
        String out = executor.execute(shellType == ShellType.bash ? "cat .bash_history;\n" +
            "sleep .3;\n" : "cat .zsh_history;\n" +
            "sleep .3;\n");

        list.addAll(ShellOutputParser.parseHistory(out));
      }
    }

    return list;
  }

  private String loadShell() throws Exception {
    // Gated by the history flag, so with history off the shell type is parsed from an empty
    // string.
    if (historyEnabled) {
      ChannelExec channel = (ChannelExec) openChannel(session, ChannelType.Exec);
      if (channel != null) {
        CommandExecutor executor = new CommandExecutor(channel);
        return executor.execute("HISTFILE=;echo $SHELL;\n" +
            "exit;\n");
      }
    }

    return "";
  }

  private void storeResult(List<String> list, CommandTask.OnFinishedListener listener) {
    // Clearing first means each fetch replaces earlier results rather than extending them.
    results.clear();
    results.addAll(list);
    listener.onFinished();
  }

  /**
   * Order matters: the shell type must be set before loadHistory chooses a file. All three steps
   * use the session opened by the transport. The work runs on Schedulers.io, and the list arrives
   * on the main thread.
   */
  public void fetchCommands(final CommandTask.OnFinishedListener listener) {
    Observable.fromCallable(this::detectOs)
        .doOnNext(this::setOsType)
        .flatMap(s -> {
          return shellObservable(s);
        })
        .doOnNext(this::setShellType)
        .flatMap(s -> {
          return historyObservable(s);
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(list -> deliverResult(listener, list));
  }

  private void deliverResult(CommandTask.OnFinishedListener listener, List<String> list) throws Exception {
    storeResult(list, listener);
  }

  private void setShellType(String s) {
    shellType = ShellOutputParser.parseShellType(s);
  }

  private void startCommandTask(Session session) {
    // The task runs on a plain new thread, so the result callback is invoked off the main thread.
    Channel channel = openChannel(session, ChannelType.Exec);
    if (channel != null) {
      CommandTask task = new CommandTask((ChannelExec) channel, command, callback);
      new Thread(task).start();
    }
  }

  public OsType getOsType() {
    return osType;
  }

  public List<String> getResults() {
    return results;
  }

}
