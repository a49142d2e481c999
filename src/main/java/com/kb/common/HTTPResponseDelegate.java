/*
 * Receives a request's final outcome: error 0 after success, else the failure status code.
 */
package com.kb.common;

interface HTTPResponseDelegate {
	public void responseAccepted(HTTPClient.BaseRequest request, int error);
}
