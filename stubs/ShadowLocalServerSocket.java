// Stand-in for the phone's LocalServerSocket under Robolectric, which has no native sockets: a
// UNIX-domain server socket on a file named after the socket's name in the temp folder (Java
// can't bind abstract names). The file is open to every user, as an abstract name is.
package stubs;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ServerSocketChannel mServer;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        Path path = Path.of(System.getProperty("java.io.tmpdir"), name);
        Files.deleteIfExists(path);
        mServer = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        mServer.bind(UnixDomainSocketAddress.of(path));
        Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rwxrwxrwx"));
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).mChannel = mServer.accept();
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        mServer.close();
    }
}
