/*
 * Gson-mapped description of one prize: id, name, title, description, a remaining count, and an
 * image link read from the "image_url" key, with the other fields mapped by their own names. Plain
 * getters and setters read and write each field without checks. The @Keep annotation stops code
 * shrinking from removing or renaming the class, which reflection-based mapping relies on.
 */
package com.fenbefen.wallet.model.lucky;

import com.google.gson.annotations.SerializedName;

import androidx.annotation.Keep;

@Keep
public final class LuckyPrize {
    private int id;
    private String name;
    /**
     * Boxed, so an absent "remain" value stays null rather than 0; anyone reading getRemain has to
     * handle null.
     */
    private Integer remain;
    private String title;
    private String description;
    @SerializedName("image_url")
    private String imageUrl;

    public LuckyPrize(int id, String name, Integer remain, String title, String description, String imageUrl) {
        this.id = id;
        this.name = name;
        this.remain = remain;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
    }

    public final String getDescription() {
        return this.description;
    }

    public final int getId() {
        return this.id;
    }

    public final String getImageUrl() {
        return this.imageUrl;
    }

    public final String getName() {
        return this.name;
    }

    public final Integer getRemain() {
        return this.remain;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setRemain(Integer remain) {
        this.remain = remain;
    }

    public final void setTitle(String title) {
        this.title = title;
    }
}
