/*
 * A plain mutable record of a device and its door, with all status values kept as strings.
 */
package com.pelvedor.ingressmobile.object;

public class Device {

    public String deviceId;
    public String deviceName;
    public String serialNo;
    public String doorId;
    public String doorName;
    public String enabledFlag;
    public String statusFlag;
    public String controllerState;
    public String doorType;

    public Device() {}
}
