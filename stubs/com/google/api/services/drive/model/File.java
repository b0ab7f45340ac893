// Stand-in for com.google.api.services.drive.model.File of the Google Drive API client
// (google-api-services-drive, not available here): the file fields the Drive chooser reads.
package com.google.api.services.drive.model;

public class File {

    private String id;
    private String title;
    private String mimeType;
    private String alternateLink;

    public String getId() {
        return id;
    }

    public File setId(String id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public File setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public File setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public String getAlternateLink() {
        return alternateLink;
    }

    public File setAlternateLink(String alternateLink) {
        this.alternateLink = alternateLink;
        return this;
    }
}
