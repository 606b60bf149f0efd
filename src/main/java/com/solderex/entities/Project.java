/*
 * Project table row with a name, an icon string used as a color, a task count and a default flag.
 */
package com.solderex.entities;

import android.graphics.Color;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import static com.solderex.util.StringUtils.isNotBlank;

@DatabaseTable
public class Project extends IdEntity {

    @DatabaseField
    public String name;

    @DatabaseField
    public String icon;

    @DatabaseField
    public Integer taskCount;

    @DatabaseField
    public boolean isDefault;

    /**
     * icon must be a color string that Color.parseColor accepts, such as "#RRGGBB". A blank icon
     * falls back to white, and a malformed one throws IllegalArgumentException.
     */
    public int getIntColor() {
        return isNotBlank(icon) ? Color.parseColor(icon) : Color.WHITE;
    }
}
