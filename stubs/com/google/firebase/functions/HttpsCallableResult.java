// Stand-in for Firebase Cloud Functions (client side): the answer of a callable (Map/List/String/Integer/Long/... or null).
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
