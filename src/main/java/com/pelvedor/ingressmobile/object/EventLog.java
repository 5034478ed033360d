/*
 * A plain mutable record of one event log entry: timing, device, door, user, card and state flags.
 * Callers set the public fields directly, and only logType is numeric.
 */
package com.pelvedor.ingressmobile.object;

public class EventLog {

    public int logType;
    public String oriEventTime;
    public String eventTime;
    public String eventType;
    public String deviceName;
    public String serialNo;
    public String doorId;
    public String doorName;
    public String doorNo;
    public String langCode;
    public String description;
    public String userId;
    public String userName;
    public String cardNum;
    public String inOutState;
    public String verifyCode;
    public String bit6;
    public String controllerFlag;

    public EventLog() {}
}
