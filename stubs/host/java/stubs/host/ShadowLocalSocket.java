// Stand-in for the host: Robolectric has no LocalSocket, so this shadow backs the app's management socket
// (a filesystem-namespace Unix socket) with the JDK's Unix-domain channels. Registered by StartApp and the
// tests only, never by the app.
package stubs.host;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /** Bound server channels by the placeholder descriptor handed to LocalServerSocket(FileDescriptor). */
    static final Map<FileDescriptor, ServerSocketChannel> SERVERS = new ConcurrentHashMap<>();

    SocketChannel channel;
    private ServerSocketChannel server;
    private FileDescriptor fd;
    private Path path;

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        path = Path.of(address.getName());
        // Removes a leftover socket file first, where Android's bind fails with address in use.
        Files.deleteIfExists(path);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        fd = new FileDescriptor();
        SERVERS.put(fd, server);
    }

    @Implementation
    protected boolean isBound() {
        return server != null || channel != null;
    }

    @Implementation
    protected boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return fd;
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : channel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buf = ByteBuffer.wrap(b, off, len);
                while (buf.hasRemaining()) {
                    channel.write(buf);
                }
            }
        };
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
        // descriptors are not passed over this socket; the dp stand-in does not read the tunnel
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
        if (server != null) {
            SERVERS.remove(fd);
            server.close();
            // Unlike Android's close, this also unlinks the socket file.
            Files.deleteIfExists(path);
        }
    }
}
