package app.corner.screenshotcapture.SplashExit.moreapps;

/**
 * One app of the more-apps list, as the server describes it.
 */
public class MoreHolder {
    private String title;
    private String logo_img;
    private String url;

    /**
     * Values are kept as the server sent them. None is checked or changed.
     */
    public MoreHolder(String title, String logo_img, String url) {
        this.title = title;
        this.logo_img = logo_img;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getLogo_img() {
        return logo_img;
    }

    public String getUrl() {
        return url;
    }
}
