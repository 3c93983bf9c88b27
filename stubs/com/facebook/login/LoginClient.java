// Stand-in for the Facebook SDK's LoginClient: the login outcome and its listener.
package com.facebook.login;

public class LoginClient {
    public interface OnCompletedListener {
        void onCompleted(Result outcome);
    }

    public static class Result {
        public enum Code { SUCCESS, CANCEL, ERROR }

        public final Code code;
        public final String errorMessage;

        /**
         * Carries no access token or request, unlike the SDK's Result.
         */
        public Result(Code code, String errorMessage) {
            this.code = code;
            this.errorMessage = errorMessage;
        }
    }
}
