/*
 * A plain mutable holder of five strings with no parsing or checks. Dates and status stay in
 * whatever text form the row gave them, and nulls are kept as given.
 */
package com.selnevik.egoTimer.Models;

/**
 * One CSV row of the export/import (DataTransfer); the properties are the CSV columns in order.
 */
public class exp_appointments_object {
    private String title;
    private String dateGT;
    private String enddate;
    private String status;
    private String date;

    /**
     * Leaves every field null, for filling column by column through the setters.
     */
    public exp_appointments_object() {
    }

    /**
     * Arguments come in column order, so a row's values can be passed straight through in
     * sequence.
     */
    public exp_appointments_object(String title, String dateGT, String enddate, String status, String date) {
        this.title = title;
        this.dateGT = dateGT;
        this.enddate = enddate;
        this.status = status;
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDateGT() {
        return dateGT;
    }

    public void setDateGT(String dateGT) {
        this.dateGT = dateGT;
    }

    public String getEnddate() {
        return enddate;
    }

    public void setEnddate(String enddate) {
        this.enddate = enddate;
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
