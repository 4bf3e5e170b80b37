/*
 * Stand-in for the missing com.minezo.framework.config library: only the members that this
 * project calls.
 */
package com.minezo.framework.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Settings kept as XML in a file named after the application.
 */
public class ConfigXml implements ConfigRoot {

    private File file;
    private Properties props = new Properties();

    /**
     * Reads the settings of an application. A missing file means no settings.
     * @param applicationName Names the file, applicationName.xml.
     * @param folder The folder holding the file, or <code>null</code> for the user's home folder.
     */
    public ConfigXml(String applicationName, File folder) {
        if (applicationName == null)
            throw new NullPointerException("applicationName");
        if (folder == null)
            folder = new File(System.getProperty("user.home"));
        file = new File(folder, applicationName + ".xml");

        if (file.isFile()) {
            try {
                InputStream is = new FileInputStream(file);
                try {
                    props.loadFromXML(is);
                }
                finally {
                    is.close();
                }
            }
            catch (IOException e) {
                System.err.println("Could not read the settings in " + file + ": " + e);
            }
        }
    }

    public String getProperty(String name, String def) {
        return props.getProperty(name, def);
    }

    public void setProperty(String name, String value) {
        props.setProperty(name, value);
    }

    public void save() {
        try {
            OutputStream os = new FileOutputStream(file);
            try {
                props.storeToXML(os, null, "UTF-8");
            }
            finally {
                os.close();
            }
        }
        catch (IOException e) {
            System.err.println("Could not save the settings in " + file + ": " + e);
        }
    }
}
