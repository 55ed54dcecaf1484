/*
 * Describes one servlet request as seen by URL introspection: its URL, the transaction name a
 * definition would give it, and its parameters, headers and cookies. Those three appear twice,
 * once as NameValuePair arrays and once as NameAndValuePair arrays, each pair with its own getter
 * and setter. The fields are independent, so setting one form leaves the other untouched.
 * urlDataItem can attach a captured URL record, and uniqueIdentifier gives the item a string id.
 * toString covers only the first five fields.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

/**
 * What one servlet request looked like: URL, parameters, headers, cookies and the name a definition would give it.
 */
public class TransientOperationURLIntrospectionDataItem implements ITransientOperationResult {

    private String url;
    private String transactionName;
    /**
     * All arrays are stored and returned by reference. A null array is allowed, and toString
     * prints it as "null" through Arrays.toString.
     */
    private NameValuePair[] httpParams;
    private NameValuePair[] httpHeaders;
    private NameValuePair[] cookies;

    public TransientOperationURLIntrospectionDataItem() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTransactionName() {
        return transactionName;
    }

    public void setTransactionName(String transactionName) {
        this.transactionName = transactionName;
    }

    public NameValuePair[] getHttpParams() {
        return httpParams;
    }

    public void setHttpParams(NameValuePair[] httpParams) {
        this.httpParams = httpParams;
    }

    public NameValuePair[] getHttpHeaders() {
        return httpHeaders;
    }

    public void setHttpHeaders(NameValuePair[] httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    public NameValuePair[] getCookies() {
        return cookies;
    }

    public void setCookies(NameValuePair[] cookies) {
        this.cookies = cookies;
    }

    @Override
    public String toString() {
        return "TransientOperationURLIntrospectionDataItem{" + "url=" + url + ", transactionName=" + transactionName + ", httpParams=" + java.util.Arrays.toString(httpParams) + ", httpHeaders=" + java.util.Arrays.toString(httpHeaders) + ", cookies=" + java.util.Arrays.toString(cookies) + "}";
    }

    /**
     * Holds a reference to a TransientBTURLDataItem whose own url field need not match url here;
     * nothing in this class keeps the two in step.
     */
    private TransientBTURLDataItem urlDataItem;

    public TransientBTURLDataItem getUrlDataItem() {
        return urlDataItem;
    }

    public void setUrlDataItem(TransientBTURLDataItem urlDataItem) {
        this.urlDataItem = urlDataItem;
    }

    private String uniqueIdentifier;

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public void setUniqueIdentifier(String uniqueIdentifier) {
        this.uniqueIdentifier = uniqueIdentifier;
    }

    /**
     * NameAndValuePair is a different type from the NameValuePair used in the first three arrays.
     * A caller that fills both forms has to convert between them itself.
     */
    private NameAndValuePair[] parametersNameValuePairs;

    public NameAndValuePair[] getParametersNameValuePairs() {
        return parametersNameValuePairs;
    }

    public void setParametersNameValuePairs(NameAndValuePair[] parametersNameValuePairs) {
        this.parametersNameValuePairs = parametersNameValuePairs;
    }

    private NameAndValuePair[] headersNameValuePairs;

    public NameAndValuePair[] getHeadersNameValuePairs() {
        return headersNameValuePairs;
    }

    public void setHeadersNameValuePairs(NameAndValuePair[] headersNameValuePairs) {
        this.headersNameValuePairs = headersNameValuePairs;
    }

    private NameAndValuePair[] cookiesNameValuePairs;

    public NameAndValuePair[] getCookiesNameValuePairs() {
        return cookiesNameValuePairs;
    }

    public void setCookiesNameValuePairs(NameAndValuePair[] cookiesNameValuePairs) {
        this.cookiesNameValuePairs = cookiesNameValuePairs;
    }
}
