/*
 * Holds an immutable name and value pair: both fields are final and set only by the constructor,
 * so the getters always return what was passed in.
 */
package com.ellavel;

/**
 * A parameter's name and value, written into a QR by PdfUtil.getQRImgFromParamSmallSize.
 */
public class Param {
    private final String paramName;
    private final String paramValue;

    public Param(String paramName, String paramValue) {
        this.paramName = paramName;
        this.paramValue = paramValue;
    }

    public String getParamName() {
        return paramName;
    }

    public String getParamValue() {
        return paramValue;
    }
}
