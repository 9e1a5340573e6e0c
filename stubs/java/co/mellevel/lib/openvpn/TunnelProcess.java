/*
 * Stand-in for the OpenVPN native process and its tun device, which cannot run here. It reads the
 * client profile that VpnUtils.writeVpnConfig wrote, opens a TCP connection to the host and port
 * of its remote line, and holds it as the tunnel; a refused or timed-out connection is a failed
 * connect. No traffic is routed through it.
 */
package co.mellevel.lib.openvpn;

import co.mellevel.lib.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TunnelProcess {

    private final Socket socket;
    /** Bytes sent and received through the tunnel: none, as it routes no traffic. */
    public long txBytes;
    public long rxBytes;

    private TunnelProcess(Socket socket) {
        this.socket = socket;
    }

    public static TunnelProcess open(File profile, int timeoutMs) throws IOException {
        for (String line : FileUtils.readString(profile.getAbsolutePath(), "UTF-8").split("\r?\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length >= 3 && parts[0].equals("remote")) {
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(parts[1], Integer.parseInt(parts[2])), timeoutMs);
                } catch (IOException e) {
                    socket.close();
                    throw e;
                }
                return new TunnelProcess(socket);
            }
        }
        throw new IOException("no remote in " + profile);
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
