/*
 * Mutable pair of two public strings, both null until assigned.
 */
package com.pelvedor.ingressmobile.object;

public class KeyValue {

    public String key;
    public String value;

    public KeyValue() {}
}
