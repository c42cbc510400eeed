/*
 * Stand-in for ShareSDK 2.x's onekeyshare module (cn.sharesdk.onekeyshare.OnekeyShare):
 * show() hands the title, text and link to Android's own share intent (ACTION_SEND in a chooser).
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

public class OnekeyShare {
    private String platform, title, titleUrl, text, imageUrl, imagePath, url;

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Only title, text and url reach the share; the stored imageUrl, imagePath and titleUrl are
     * never sent, unlike ShareSDK's OnekeyShare, which shares them too.
     */
    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, text + (url != null ? " " + url : ""));
        Intent chooser = Intent.createChooser(send, platform != null ? platform : title);
        if (!(context instanceof android.app.Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
