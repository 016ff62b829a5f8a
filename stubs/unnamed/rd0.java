/*
 * Stand-in for the media downloader library's downloader factory, under the name the app was
 * built with: makes a downloader for a download request.
 */
package unnamed;

public interface rd0 {
    qd0 createDownloader(pd0 request);
}
