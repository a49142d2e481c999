/*
 * Callbacks through which a request reports completion, failure with a status code, progress and
 * its final disposal to its owner.
 */
package com.kb.common;

interface HTTPRequestDelegate {
	public void requestCompleted(HTTPClient.BaseRequest request);
	public void requestFailed(HTTPClient.BaseRequest request, int error);
	public void requestProgress(HTTPClient.BaseRequest request, long totalReaded, long totalSize);
	public void requestDisposed(HTTPClient.BaseRequest request);
}
