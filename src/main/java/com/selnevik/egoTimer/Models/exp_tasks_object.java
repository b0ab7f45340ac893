/*
 * A mutable holder of six strings with no parsing or checks. Priority and category are text like
 * the others, so any numeric meaning or lookup is left to the code that reads them. Nulls are kept
 * as given.
 */
package com.selnevik.egoTimer.Models;

/**
 * One CSV row of the export/import (DataTransfer); the properties are the CSV columns in order.
 */
public class exp_tasks_object {
    private String title;
    private String priority;
    private String category;
    private String status;
    private String dateGT;
    private String date;

    /**
     * All six fields start null, for filling column by column through the setters.
     */
    public exp_tasks_object() {
    }

    /**
     * Arguments come in column order, so a row's values can be passed straight through in
     * sequence.
     */
    public exp_tasks_object(String title, String priority, String category, String status, String dateGT, String date) {
        this.title = title;
        this.priority = priority;
        this.category = category;
        this.status = status;
        this.dateGT = dateGT;
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDateGT() {
        return dateGT;
    }

    public void setDateGT(String dateGT) {
        this.dateGT = dateGT;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
