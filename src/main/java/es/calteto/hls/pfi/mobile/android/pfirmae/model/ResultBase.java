/*
 * Code and message shared by the request and result models, stored exactly as given. The
 * no-argument constructor gives code 0 and a null message. It is Serializable, so subclasses can
 * be placed in Intents.
 */
package es.calteto.hls.pfi.mobile.android.pfirmae.model;

import java.io.Serializable;

public class ResultBase implements Serializable {

    private int code;
    private String message;

    public ResultBase() {
        this(0, null);
    }

    public ResultBase(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setCodeAndMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}
