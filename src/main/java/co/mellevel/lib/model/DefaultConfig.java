/*
 * The config kind for type "default" and for any type not otherwise known; it adds nothing.
 */
package co.mellevel.lib.model;

public class DefaultConfig extends VpnConfig {
}
