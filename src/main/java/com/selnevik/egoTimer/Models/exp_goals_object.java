/*
 * A mutable holder of four strings with no validation. The deadline and date are kept as raw text,
 * and nulls are kept as given.
 */
package com.selnevik.egoTimer.Models;

/**
 * One CSV row of the export/import (DataTransfer); the properties are the CSV columns in order.
 */
public class exp_goals_object {
    private String title;
    private String status;
    private String deadline;
    private String date;

    /**
     * All fields start null until the setters fill them.
     */
    public exp_goals_object() {
    }

    /**
     * Arguments come in column order, so a row's values can be passed straight through in
     * sequence.
     */
    public exp_goals_object(String title, String status, String deadline, String date) {
        this.title = title;
        this.status = status;
        this.deadline = deadline;
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDeadline() {
        return deadline;
    }

    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
