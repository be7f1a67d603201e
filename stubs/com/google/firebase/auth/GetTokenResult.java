// Stand-in for Firebase Authentication's GetTokenResult (sign-in service, not served on this host): the result type of
// FirebaseAuth.getAccessToken, which never succeeds here.
package com.google.firebase.auth;

public class GetTokenResult {
    private GetTokenResult() {
    }
}
