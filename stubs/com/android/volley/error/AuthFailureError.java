/* Stand-in for VolleyPlus (com.android.volley.error): thrown while a request's headers or params are built. */
package com.android.volley.error;

public class AuthFailureError extends VolleyError {
}
