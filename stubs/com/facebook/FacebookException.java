// Stand-in for the Facebook SDK 3 FacebookException: what a failed dialog would report.
package com.facebook;

public class FacebookException extends RuntimeException {
}
