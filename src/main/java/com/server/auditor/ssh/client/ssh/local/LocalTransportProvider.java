/*
 * Creates a local shell transport for a named shell at a given path, with no arguments and a
 * single-entry environment array. For shells treated as default, a stream writer sends a
 * change-directory and clear command once the shell's output stream is available, placing the
 * session in external storage. Custom shells start without that command. The custom check compares
 * the shell name, not the path, against two known values.
 */
package com.server.auditor.ssh.client.ssh.local;

import android.content.Context;
import android.os.Environment;

import com.valmenex.terminal.transport.common.api.ExtendedTransport;
import com.valmenex.terminal.transport.common.api.Transport;
import com.valmenex.terminal.transport.core.types.TransportType;
import com.valmenex.terminal.transport.local.LocalTransport;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.ssh.transport.factory.builder.base.BaseTransportBuilder;
import com.server.auditor.ssh.client.utils.settings.ShellPathResolver;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class LocalTransportProvider extends BaseTransportBuilder {
    /**
     * mName drives the custom-shell check, while mPath is passed to the transport unchanged.
     */
    private String mName;
    private String mPath;

    public LocalTransportProvider(String name, String path) {
        mName = name;
        mPath = path;
    }

    // A shell is custom when it is neither the default sh nor the configured bash binary.
    private boolean isCustomShell(String shellName) {
        // A null name counts as not custom, so the start directory is still written.
        if (shellName == null) {
            return false;
        }
        Context context = TermiusApplication.getContext();
        String bashFromRes = context.getString(R.string.path_local_sh_hint);
        String bashFromSettings = ShellPathResolver.resolve(context, "bash_bin");
        return !(shellName.equals(bashFromRes) || shellName.equals(bashFromSettings));
    }

    @Override
    public Transport getTransport() {
        return buildTransport();
    }

    public ExtendedTransport buildTransport() {
        ArrayList<String> args = new ArrayList<>();
        String[] environment = { "" };
        // Example: a name equal to the path_local_sh_hint string gives false here, so skipStartDir
        // stays false and the cd command is sent. Any other non-null name that also differs from
        // the bash_bin setting skips it.
        boolean isCustomShell = isCustomShell(mName);
        StartDirectoryWriter dirWriter = new StartDirectoryWriter();
        dirWriter.setSkipStartDir(isCustomShell);
        return new LocalTransport(TransportType.Local, mName, environment, args, mPath, dirWriter);
    }

    // Moves a default shell to the external storage directory once the stream is open.
    private static class StartDirectoryWriter implements LocalTransport.StreamWriter {
        private boolean skipStartDir = false;

        private void setSkipStartDir(boolean skip) {
            skipStartDir = skip;
        }

        @Override
        public void write(FileOutputStream outputStream) {
            if (!skipStartDir) {
                // The command is two lines, cd and then clear, each ending in a newline so the
                // shell runs both.
                String command = String.format("cd %s\n clear\n",
                        Environment.getExternalStorageDirectory().getAbsolutePath());
                try {
                    outputStream.write(command.getBytes());
                    outputStream.flush();
                } catch (IOException e) {
                    // write failures are ignored
                }
            }
        }
    }
}
