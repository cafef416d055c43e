/*
 * Adds remote file operations on top of the SSH transport using an SFTP channel, which is captured
 * when the transport reports the channel opened. Each operation first checks that this channel
 * exists and is connected. If not, it returns false or null without contacting the server;
 * otherwise any SftpException from JSch propagates to the caller. A true result therefore means
 * only that the request was sent and did not throw.
 */
package com.valmenex.terminal.transport.ssh.sftp;

import com.valmenex.terminal.transport.ssh.SshConfig;
import com.valmenex.terminal.transport.ssh.SshCredentials;
import com.valmenex.terminal.transport.ssh.base.transport.SshTransport;
import com.valmenex.terminal.transport.ssh.base.types.ChannelType;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.util.List;

public final class SftpClient extends SshTransport {

  /**
   * Null until onChannelOpened runs; shared by every operation below.
   */
  private ChannelSftp channel;

  public SftpClient(String host, int port, String username, String password, String privateKey, String passphrase, String hostKey, SshCredentials credentials, SshConfig config, int timeout, int compression, int heartbeat) {
    super(host, port, username, password, privateKey, passphrase, hostKey, credentials, config, timeout, compression, heartbeat, ChannelType.SFTP);
  }

  @Override
  protected void onConnecting() {

  }

  @Override
  protected void onChannelTypeChanged(ChannelType type) {

  }

  @Override
  protected void onChannelOpened(Channel channel, ChannelType type) {
    // The constructor fixes the channel type to SFTP, so the cast expects a ChannelSftp.
    this.channel = (ChannelSftp) channel;
  }

  @Override
  protected void onDisconnected() {

  }

  public boolean createDirectory(String path) throws SftpException {
    if (this.channel != null && this.channel.isConnected()) {
      this.channel.mkdir(path);
      return true;
    }
    return false;
  }

  public boolean remove(String path, boolean isDir) throws SftpException {
    if (this.channel != null && this.channel.isConnected()) {
      // rmdir is used for directories and rm for files, chosen only by the caller's flag.
      if (isDir) {
        this.channel.rmdir(path);
      } else {
        this.channel.rm(path);
      }
      return true;
    }
    return false;
  }

  public boolean rename(String oldName, String newName) throws SftpException {
    if (this.channel != null && this.channel.isConnected()) {
      this.channel.rename(oldName, newName);
      return true;
    }
    return false;
  }

  public boolean chmod(String filepath, int chmod) throws SftpException {
    if (this.channel != null && this.channel.isConnected()) {
      // JSch takes the permissions before the path. The value is a plain int, so mode 755 must be
      // passed as octal 0755 (decimal 493).
      this.channel.chmod(chmod, filepath);
      return true;
    }
    return false;
  }

  public List<ChannelSftp.LsEntry> listFiles(String path) throws SftpException {
    if (this.channel != null && this.channel.isConnected()) {
      // Returns null, not an empty list, when the channel is unavailable.
      return this.channel.ls(path);
    }
    return null;
  }

  /**
   * When dir is true, only dstPath is created as a directory and srcFile and monitor are not
   * used. Otherwise srcFile is passed as the put source and dstPath as its destination.
   */
  public boolean upload(String srcFile, boolean dir, String dstPath, SftpProgressMonitor monitor) throws SftpException {
    if (this.channel != null && this.channel.isConnected()) {
      if (!dir) {
        this.channel.put(srcFile, dstPath, monitor);
      } else {
        this.channel.mkdir(dstPath);
      }
      return true;
    }
    return false;
  }

  public boolean download(String srcFile, String dstFile, SftpProgressMonitor monitor) throws SftpException {
    if (this.channel != null && this.channel.isConnected()) {
      this.channel.get(srcFile, dstFile, monitor);
      return true;
    }
    return false;
  }

  public String changeDirectory(String path) throws SftpException {
    if (this.channel != null && this.channel.isConnected()) {
      this.channel.cd(path);
      // Returns the working directory as the server reports it after the change.
      return this.channel.pwd();
    }
    return null;
  }

  public String getHomeDirectory() throws SftpException {
    if (this.channel != null && this.channel.isConnected()) {
      // Returns the home directory as JSch reports it for this channel.
      return this.channel.getHome();
    }
    return null;
  }

  public String getCurrentDirectory() throws SftpException {
    if (this.channel != null && this.channel.isConnected()) {
      return this.channel.pwd();
    }
    return null;
  }
}
