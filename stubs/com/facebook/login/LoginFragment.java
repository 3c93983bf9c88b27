// Stand-in for the Facebook SDK's LoginFragment: finishes its activity with the login outcome. Statics g()
// and f() are the SDK's synthetic accessors for the login-client and activity-result callbacks.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import activity.ActivityOutcome;
import functions.OutcomeFunction;

public class LoginFragment {
    public static final String RESULT_KEY = "com.facebook.LoginFragment:Result";

    private final Activity activity;

    public LoginFragment(Activity activity) {
        this.activity = activity;
    }

    public static void g(LoginFragment fragment, LoginClient.Result outcome) {
        Intent data = new Intent().putExtra(RESULT_KEY, outcome.code.name());
        // Here ERROR also gives RESULT_CANCELED and only the code's name is stored; the SDK
        // cancels only on CANCEL and stores the parcelled Result.
        fragment.activity.setResult(outcome.code == LoginClient.Result.Code.SUCCESS
                ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        fragment.activity.finish();
    }

    public static void f(OutcomeFunction onResult, ActivityOutcome outcome) {
        onResult.invoke(outcome);
    }
}
