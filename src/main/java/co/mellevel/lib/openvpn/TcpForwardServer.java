package co.mellevel.lib.openvpn;

/**
 * Forwards the TCP connections of the tunnel; each app's connections go the way its strategy says.
 */
public class TcpForwardServer {

    /**
     * ForwardStrategyManager stores these by name(), so renaming a constant loses stored choices.
     */
    public enum ForwardStrategy {
        /** Around the VPN. */
        DIRECT,
        /** Through the VPN. */
        FORWARD
    }
}
