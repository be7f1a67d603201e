/*
 * Receives each downloaded item and the batch totals when the batch ends.
 */
package fun.norletro.andanylo;

interface DownloadListener {
    void onDownloaded(SoundItem vo);
    void onDownloadsFinished(int total, int failed);
}
