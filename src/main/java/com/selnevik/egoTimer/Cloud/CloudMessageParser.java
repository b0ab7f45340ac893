package com.selnevik.egoTimer.Cloud;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Reads push payloads and builds form bodies for the plain posts.
 */
public class CloudMessageParser {

    /** A "syncUpdate" push: the name of the table that changed on the server. */
    public static class CloudMessage {
        public final String tableName;
        public final CloudSync.SyncTable table;

        CloudMessage(String tableName, CloudSync.SyncTable table) {
            this.tableName = tableName;
            this.table = table;
        }

        @Override
        public String toString() {
            return "CloudMessage " + tableName;
        }
    }

    /** Null when the payload names no known table. */
    public static CloudMessage parse(String syncUpdate) {
        if (syncUpdate == null) {
            return null;
        }
        String name = syncUpdate.trim();
        CloudSync.SyncTable table = CloudSync.tableForName(name);
        if (table == null) {
            return null;
        }
        return new CloudMessage(name, table);
    }

    public static String getPostDataString(List<? extends Map.Entry<String, String>> params)
            throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : params) {
            if (result.length() > 0) {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }
}
