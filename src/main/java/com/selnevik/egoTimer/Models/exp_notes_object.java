/*
 * Holds four strings for one note row as given, with no parsing. The body may be long or null;
 * nothing here checks it.
 */
package com.selnevik.egoTimer.Models;

/**
 * One CSV row of the export/import (DataTransfer); the properties are the CSV columns in order.
 */
public class exp_notes_object {
    private String title;
    private String body;
    private String status;
    private String date;

    /**
     * All fields start null until the setters fill them.
     */
    public exp_notes_object() {
    }

    /**
     * Arguments come in column order, so a row's values can be passed straight through in
     * sequence.
     */
    public exp_notes_object(String title, String body, String status, String date) {
        this.title = title;
        this.body = body;
        this.status = status;
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
