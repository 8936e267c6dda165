/*
 * Loads classes from one jar opened at construction. The class's bytes come from the jar, and any
 * name the jar does not supply goes to the loader of this class. The two-argument loadClass finds
 * the .class entry, reads it whole with readAll and defines the package if it is new. Only then
 * does it define the class. readAll grows its buffer with resizeArray and trims it at the end.
 */
package de.bramezo.h2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class JarClassLoader extends ClassLoader 
{
	private JarFile jarFile;
	public JarClassLoader(File jar) throws IOException
	{
		jarFile = new JarFile(jar);
	}
	
    @Override
    public Class<?> loadClass(final String name) throws ClassNotFoundException {
        return loadClass(name, true);
    }
	
	@Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        // a class is defined once; a later call gets the class already defined
        Class clazz = findLoadedClass(name);
        // A name such as a.b.C maps to the entry a/b/C.class.
        String classfn = name.replace('.', '/') + ".class";
        JarEntry ze = jarFile.getJarEntry(classfn);
        if(clazz == null && ze != null)
        {
        	try
        	{
                byte[] classData = readAll(jarFile.getInputStream(ze));
            	int p = name.lastIndexOf('.');
            	// Classes in the default package have no dot, so no package is defined for them.
            	if(p != -1)
            	{
            		String pn = name.substring(0, p);
            		Package pack = getPackage(pn);
            		if(pack == null)
            		{
                		pack = definePackage(pn, null, null, null, null, null, null, null);
            		}
            	}
                clazz = defineClass(name, classData, 0, classData.length);
        	}
        	catch(IOException e)
        	{
        	}
        }
        if(clazz == null)
        {
        	// Reached when the class was not loaded before and the jar has no entry or reading it
        	// threw an IOException.
        	clazz = getClass().getClassLoader().loadClass(name);
        }
        return clazz;
    }
    public static byte[] readAll(InputStream is ) throws IOException
    {
        // reads al bytes from the given InputStream until EOF or Exception.
        int buflen = 100000;
        if ( buflen <= 0 )
        {    buflen = 1;    }

        byte buf[] = new byte[buflen];
        int red = is.read(buf, 0, buflen);
        int len = 0;
        while (red != -1)
        {
            len += red;
            // A full buffer doubles, e.g. from 100000 to 200000 bytes, and reading resumes at
            // offset len.
            if ( len == buf.length )
            {
                buflen *= 2;
                buf = (byte[]) resizeArray(buf, buflen);
            }
            red = is.read(buf, len, buf.length - len);
        }
        buf = (byte[]) resizeArray(buf, len);
        return buf;
    }

    public static Object resizeArray (Object oldArray, int newSize)
    {
        Object newArray = Array.newInstance(oldArray.getClass().getComponentType(), newSize);
        System.arraycopy(oldArray, 0, newArray, 0, Array.getLength(oldArray)<newSize?Array.getLength(oldArray):newSize);
        return newArray;
    }
}
