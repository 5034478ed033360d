/*
 * Mutable holder for one event log entry that is filled through setters and read through getters,
 * with no validation or logic.
 */
package com.pelvedor.ingressmobile.object;

public class EventRecord {

    /**
     * The time is kept as text exactly as set, with no parsing or format check.
     */
    private String eventTime;
    private String logType;
    private String doorName;
    private String userName;
    private String cardNumber;
    private String description;
    private String verifyCode;
    /**
     * Defaults to false until setEnabled is called.
     */
    private boolean enabled;
    /**
     * A numeric type code that defaults to 0 until it is set.
     */
    private int eventType;

    /**
     * A no-argument constructor leaves every string field null, so callers must set each field
     * they later read.
     */
    public EventRecord() {}

    public String getUserName() {
        return userName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLogType() {
        return logType;
    }

    public String getDoorName() {
        return doorName;
    }

    public String getDescription() {
        return description;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    public String getEventTime() {
        return eventTime;
    }

    public int getEventType() {
        return eventType;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public void setDoorName(String doorName) {
        this.doorName = doorName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }
}
