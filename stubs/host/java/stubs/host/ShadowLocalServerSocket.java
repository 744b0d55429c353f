// Stand-in for the host: the server side of ShadowLocalSocket (Robolectric has no LocalServerSocket).
// Registered by StartApp and the tests only.
package stubs.host;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.ServerSocketChannel;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ServerSocketChannel server;

    @Implementation
    protected void __constructor__(FileDescriptor fd) throws IOException {
        // Only descriptors from ShadowLocalSocket.bind work; Android takes any bound socket
        // descriptor.
        server = ShadowLocalSocket.SERVERS.get(fd);
        if (server == null) {
            throw new IOException("socket not bound");
        }
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ShadowLocalSocket shadow = Shadow.extract(socket);
        shadow.channel = server.accept();
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        server.close();
    }
}
