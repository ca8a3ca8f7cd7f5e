// Stand-in for the phone's LocalSocket under Robolectric: an accepted UNIX-domain channel. Its
// streams call the channel's own read and write, so a blocked read does not hold up a write.
package stubs;

import android.net.Credentials;
import android.net.LocalSocket;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import jdk.net.ExtendedSocketOptions;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    SocketChannel mChannel;

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return mChannel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    mChannel.write(buffer);
                }
            }
        };
    }

    /** The connecting process's real uid: SO_PEERCRED's user, looked up in /etc/passwd. */
    @Implementation
    protected Credentials getPeerCredentials() throws IOException {
        String user = mChannel.getOption(ExtendedSocketOptions.SO_PEERCRED).user().getName();
        for (String line : Files.readAllLines(Path.of("/etc/passwd"))) {
            String[] fields = line.split(":");
            if (fields[0].equals(user)) {
                return new Credentials(0, Integer.parseInt(fields[2]), 0);
            }
        }
        throw new IOException("no uid for " + user);
    }

    @Implementation
    protected void close() throws IOException {
        mChannel.close();
    }
}
