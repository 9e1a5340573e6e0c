package co.mellevel.lib.model;

/**
 * A config whose traffic is scrambled with its key; it adds a control-channel MTU.
 */
public class ObscureConfig extends VpnConfig {

    /**
     * 0 when the JSON has no control_channel_mtu.
     */
    public int controlChannelMtu;
}
