/*
 * Stand-in for the JSON:API library moe.banana.jsonapi2, which no registry serves: written for
 * this app from its callers, on Moshi. Only the members the app uses.
 */
package moe.banana.jsonapi2;

import java.io.Serializable;

/** One member of a document's errors. */
public class Error implements Serializable {
    private String id;
    private String status;
    private String code;
    private String title;
    private String detail;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }
}
