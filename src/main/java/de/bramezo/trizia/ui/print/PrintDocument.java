/*
 * Holds a printable document's URL, display name and priority.
 */
package de.bramezo.trizia.ui.print;

import java.net.URL;

public class PrintDocument
{
    private String name;
    private URL url;
    /**
     * Stays 0 until setPriority is called, because the constructor leaves it unset.
     */
    private int priority;
    
    public PrintDocument(String plugin, URL url, String name)
    {
        super();
        this.url = url;
        this.name = name;
    }
    
    public String getName()
    {
        // Derives the name from the text after the URL's last slash, so "docs/report.pdf" gives
        // "report.pdf", and caches it in the field.
        if(name == null || name.length() == 0)
        {
            name = url.toString();
            name = name.substring(name.lastIndexOf('/') + 1);
        }
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public int getPriority()
    {
        return priority;
    }
    
    public void setPriority(int priority)
    {
        this.priority = priority;
    }
    
    public URL getUrl()
    {
        return url;
    }
    
    public void setUrl(URL url)
    {
        this.url = url;
    }
}
