// Stand-in for the Umeng share SDK, which is not served: the look of a share board, which is never shown.
package com.umeng.socialize.shareboard;

public class ShareBoardConfig {

    public static final int BG_SHAPE_CIRCULAR = 1;

    public void setCancelButtonVisibility(boolean visible) {
    }

    public void setIndicatorVisibility(boolean visible) {
    }

    public void setMenuItemBackgroundShape(int shape) {
    }

    public void setTitleText(String titleText) {
    }
}
