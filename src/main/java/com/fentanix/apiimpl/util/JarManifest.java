package com.fentanix.apiimpl.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Reads attributes from the manifest of a jar on the class path, found by its file name.
 */
public class JarManifest
{
    /**
     * Returns main attributes of the manifest of a jar, in the order of the names (null for an
     * attribute the manifest lacks), or null if the jar or its manifest is not found.
     * @param loader the class loader whose class path is searched first; null for this class's
     * @param jarName the file name of the jar, such as "x.jar"
     * @param names the attribute names
     */
    public static List getManifestAttributes(ClassLoader loader, String jarName, String[] names)
    {
        Manifest mf = readManifest(loader, jarName);
        return (mf == null) ? null : values(mf.getMainAttributes(), names);
    }

    /**
     * Returns attributes of a section (named entry) of the manifest of a jar, in the order of the
     * names (null for an attribute the section lacks), or null if the jar, its manifest or the
     * section is not found.
     * @param loader the class loader whose class path is searched first; null for this class's
     * @param jarName the file name of the jar
     * @param entryName the name of the section
     * @param names the attribute names
     */
    public static List<String> getManifestEntryAttributes(ClassLoader loader, String jarName, String entryName,
                                                          String[] names)
    {
        Manifest mf = readManifest(loader, jarName);
        if (mf == null)
            return null;
        Attributes attrs = mf.getAttributes(entryName);
        if (attrs == null && !entryName.endsWith("/"))
            attrs = mf.getAttributes(entryName + "/");
        return (attrs == null) ? null : values(attrs, names);
    }

    private static List<String> values(Attributes attrs, String[] names)
    {
        List<String> result = new ArrayList<String>(names.length);
        for (int i = 0; i < names.length; i++)
            result.add(attrs.getValue(names[i]));
        return result;
    }

    private static Manifest readManifest(ClassLoader loader, String jarName)
    {
        File jar = findJar(loader, jarName);
        if (jar == null)
            return null;
        try
        {
            JarFile jf = new JarFile(jar);
            try
            {
                return jf.getManifest();
            }
            finally
            {
                jf.close();
            }
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /** Finds the jar of the file name on the class path of the loader or of the application. */
    private static File findJar(ClassLoader loader, String jarName)
    {
        ClassLoader cl = (loader != null) ? loader : JarManifest.class.getClassLoader();
        for (; cl != null; cl = cl.getParent())
        {
            if (cl instanceof URLClassLoader)
            {
                URL[] urls = ((URLClassLoader) cl).getURLs();
                for (int i = 0; i < urls.length; i++)
                {
                    if ("file".equals(urls[i].getProtocol()))
                    {
                        try
                        {
                            File f = new File(URLDecoder.decode(urls[i].getPath(), "UTF-8"));
                            if (f.getName().equalsIgnoreCase(jarName) && f.isFile())
                                return f;
                        }
                        catch (IOException e)
                        {
                            // not a file path
                        }
                    }
                }
            }
        }
        String cp = System.getProperty("java.class.path", "");
        String[] entries = cp.split(File.pathSeparator);
        for (int i = 0; i < entries.length; i++)
        {
            File f = new File(entries[i]);
            if (f.getName().equalsIgnoreCase(jarName) && f.isFile())
                return f;
        }
        return null;
    }
}
