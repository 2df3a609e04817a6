/*
 * Plain data holder that Gson serializes with lowercase JSON keys, pairing a description text with
 * a default on/off value.
 */
package com.veldanix.promotion.Dto;

import com.google.gson.annotations.SerializedName;

public class ToggleDto
{
    @SerializedName("description")
    public String Description;

    @SerializedName("defaultValue")
    public boolean DefaultValue;

    public ToggleDto(String description, boolean defaultValue)
    {
        Description = description;
        DefaultValue = defaultValue;
    }
}
