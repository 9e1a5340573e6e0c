/*
 * The config kind chosen by the type "basic"; it adds nothing to VpnConfig.
 */
package co.mellevel.lib.model;

public class BasicConfig extends VpnConfig {
}
