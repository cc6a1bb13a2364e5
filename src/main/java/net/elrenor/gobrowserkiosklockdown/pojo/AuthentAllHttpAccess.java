package net.elrenor.gobrowserkiosklockdown.pojo;

/**
 * The location server's reply. status is "100" on success; a numeric status in the JSON is read
 * as its text.
 */
public class AuthentAllHttpAccess {

    String status;

    public AuthentAllHttpAccess() {

    }

    public String getStatus() {
        return status;
    }
}
