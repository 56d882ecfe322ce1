/* Stand-in for the TT ad network SDK, which cannot be had here: only the members this project calls. */
package com.bytedance.sdk.openadsdk;

public interface TTImage {
    String getImageUrl();
}
