/*
 * Holds a frame style's link, numeric id, label and featured flag, set only through the
 * package-private constructors. The three-argument form leaves featured false, and only link and
 * itemId have getters.
 */
package com.Dalsanor.PhotoLabEffectPro;

public class FrameStyle {
    private String link;
    private int itemId;
    private String label;
    private boolean featured = false;

     FrameStyle(String _link, int _itemId, String _label) {
        this.link = _link;
        this.itemId = _itemId;
        this.label = _label;
    }

    FrameStyle(String _link, int _itemId, String _label, boolean _featured) {
        this.link = _link;
        this.itemId = _itemId;
        this.label = _label;
        this.featured = _featured;
    }

    public String getLink() {
        return this.link;
    }
    public int getItemId() {
        return  this.itemId;
    }
}
