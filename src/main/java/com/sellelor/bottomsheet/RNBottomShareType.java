/*
 * Maps each share kind to the MIME type and Intent extra key used to build a share Intent.
 */
package com.sellelor.bottomsheet;

import android.content.Intent;
import android.net.Uri;

public enum RNBottomShareType {

    IMAGE("image", "image/*", Intent.EXTRA_STREAM),
    FILE("file", "*/*", Intent.EXTRA_STREAM),
    TEXT("text", "text/plain", Intent.EXTRA_TEXT);
    private String type;
    private String key;
    private String extra;

    /**
     * Arguments come in the order key, type, extra, which differs from the field order above.
     */
    RNBottomShareType(String key, String type, String extra) {
        this.key = key;
        this.type = type;
        this.extra = extra;
    }

    public String getType() {
        return type;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * Returns nothing: it puts value into intent as a plain String for text, and as a parsed Uri
     * for file and image.
     */
    public void getExtraValue(Intent intent, String value) {
        switch (this.key) {
            case "text":
                intent.putExtra(extra, value);
                break;

            case "file":
                intent.putExtra(extra, Uri.parse(value));
                break;

            case "image":
                intent.putExtra(extra, Uri.parse(value));
                break;

            default:
                break;
        }
    }
}
