/*
 * Receives a request's progress as done of total, its result or error, and a finish notice.
 */
package unnamed;

public interface ResponseCallback {
	void onFinish();

	void onProgress(long done, long total);

	void onResult(AbstractBlockSource result);

	void onError(Exception e);
}
