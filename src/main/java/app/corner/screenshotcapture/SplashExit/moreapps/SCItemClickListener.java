/*
 * Callback through which the more-apps adapters report the URL of a tapped app entry.
 */
package app.corner.screenshotcapture.SplashExit.moreapps;

public interface SCItemClickListener {
    void onSCItemClick(String url);
}
