// Stand-in for CyberGarage's HTTPRequest (org.cybergarage.sdk.http), which no registry serves: only the members this app calls.
package org.cybergarage.sdk.http;

/**
 * The request type of demo.playfile.sdk.util.HTTPRequestListener. Nothing in the app calls a member
 * of it, so it is an empty class.
 */
public class HTTPRequest {
}
