/*
 * Mutable bean describing one Wi-Fi network: SSID, connection state, signal level, Passpoint flag,
 * capabilities text and whether it is configured. The two-argument constructor fills only the SSID
 * and connection state; everything else keeps its default until a setter runs.
 */
package com.norsafen.nettuneup.communication.models;

public class WifiModel {
    /**
     * Package-private, unlike the other fields, so classes in this package can read and write it
     * directly as well as through the accessors.
     */
    String capabilities;
    private String ssid;
    private boolean connectionStatus, PasspointNetwork;
    private int level;
    /**
     * Set to false explicitly; the other booleans also start false and level starts at 0.
     */
    private boolean configurationStatus = false;

    public WifiModel() {
    }

    public WifiModel(String ssid, boolean connectionStatus) {
        this.ssid = ssid;
        this.connectionStatus = connectionStatus;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public boolean isConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(boolean connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isPasspointNetwork() {
        return PasspointNetwork;
    }

    public void setPasspointNetwork(boolean passpointNetwork) {
        PasspointNetwork = passpointNetwork;
    }

    public boolean isConfigurationStatus() {
        return configurationStatus;
    }

    public void setConfigurationStatus(boolean configurationStatus) {
        this.configurationStatus = configurationStatus;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }
}
