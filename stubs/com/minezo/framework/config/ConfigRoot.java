/*
 * Stand-in for the missing com.minezo.framework.config library: only the members that this
 * project calls.
 */
package com.minezo.framework.config;

/**
 * A set of named settings that can be saved.
 */
public interface ConfigRoot {

    /**
     * Gets a setting.
     * @param name The setting's name.
     * @param def The value returned if the setting is not present.
     * @return The setting's value, or def.
     */
    public String getProperty(String name, String def);

    /**
     * Sets a setting. The change is kept only once save() is called.
     * @param name The setting's name.
     * @param value The new value.
     */
    public void setProperty(String name, String value);

    /**
     * Writes the settings.
     */
    public void save();
}
