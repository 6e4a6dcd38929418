/*
 * Gson-mapped record of one prize-history entry: JSON "name" fills prize, "image_url" fills image
 * and "created_at" fills the raw timestamp, while the other fields map by their own names. Getters
 * and setters read and write fields directly. The exception is getCreateAt, which turns the stored
 * timestamp into text through DateUtils, using the date-time pattern from DateFormats.
 */
package com.fenbefen.wallet.model.lucky;

import com.google.gson.annotations.SerializedName;

import androidx.annotation.Keep;

import app.settings.DateUtils;

import app.config.DateFormats;

import hint.LuckyHint;

@Keep
public final class LuckyHistory {

    private int id;
    @SerializedName("name")
    private String prize;
    private int status;
    @SerializedName("image_url")
    private String image;
    private String title;
    @SerializedName("created_at")
    private Long _createAt;
    private String type;
    private LuckyHint hint;

    /**
     * The cr_id argument is the raw creation timestamp and is stored in _createAt.
     */
    public LuckyHistory(int id, String prize, int status, String image, String title, Long cr_id, String type, LuckyHint hint) {
        this.id = id;
        this.prize = prize;
        this.status = status;
        this.image = image;
        this.title = title;
        _createAt = cr_id;
        this.type = type;
        this.hint = hint;
    }

    /**
     * Returns null when no timestamp is set; otherwise it returns the timestamp formatted with the
     * app's current date-time pattern.
     */
    public final String getCreateAt() {
        String tmp;
        if (_createAt == null) {
            tmp = null;
        } else {
            // Unboxing comes only after the null check, which keeps a missing timestamp from
            // throwing NullPointerException.
            long longValue = _createAt;
            tmp = DateUtils.INSTANCE.formatTimestamp(longValue, DateFormats.instance.getDateTimeFormat());
        }
        return tmp;
    }

    public final LuckyHint getHint() {
        return this.hint;
    }

    public final int getId() {
        return this.id;
    }

    public final String getImage() {
        return this.image;
    }

    public final String getPrize() {
        return this.prize;
    }

    public final int getStatus() {
        return this.status;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getType() {
        return this.type;
    }

    public final Long get_createAt() {
        return this._createAt;
    }

    public final void setHint(LuckyHint hint) {
        this.hint = hint;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final void setImage(String image) {
        this.image = image;
    }

    public final void setPrize(String prize) {
        this.prize = prize;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final void set_createAt(Long createAt) {
        this._createAt = createAt;
    }
}
