/*
 * Mutable pair of a public numeric code and a message, which default to 0 and null.
 */
package com.pelvedor.ingressmobile.object;

public class ResultStatus {
    public int code;
    public String message;
}
