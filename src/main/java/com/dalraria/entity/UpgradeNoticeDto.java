package com.dalraria.entity;

/**
 * The server's maintenance notice: template ("upgrade" for the built-in texts), title, message
 * (with ${startTime}/${endTime} placeholders) and the start and end times as display text.
 */
public class UpgradeNoticeDto {
    private String template;
    private String title;
    private String message;
    private String startTime;
    private String endTime;

    public String getTemplate() {
        return template;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        // Message, start and end default to "", so filling ${startTime}/${endTime} never inserts
        // "null".
        return message == null ? "" : message;
    }

    public String getStartTime() {
        return startTime == null ? "" : startTime;
    }

    public String getEndTime() {
        return endTime == null ? "" : endTime;
    }
}
