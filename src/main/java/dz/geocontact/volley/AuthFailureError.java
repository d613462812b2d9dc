package dz.geocontact.volley;

/** Thrown where the credentials of a request can't be had. */
public class AuthFailureError extends com.android.volley.AuthFailureError {
}
