/*
 * Callback pair that reports a saved path on success, or an error message on failure.
 */
package fun.norletro.andanylo;

interface DownloadCallback {
    void onSuccess(String path);

    void onFailure(String error);
}
