/*
 * Lazily built singleton that maps class names to editor view ids. The constructor reads every
 * view element of every extension at the views extension point and records its id under its
 * editableObjectClass attribute, in reading order. getDefaultEditorId returns the first id for the
 * object's class, or null. setImplementation replaces the shared instance.
 */
package de.bramezo.trizia.ui;

import de.bramezo.trizia.Element;
import de.bramezo.trizia.Extension;
import de.bramezo.trizia.ExtensionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditorRegistry
{
	private static EditorRegistry instance;
	
	private HashMap<String, List> editors;
	private EditorRegistry()
	{
		editors = new HashMap<String, List>();
		List<Extension> extensions = ExtensionManager.getExtensionPoint(WorkbenchWindow.VIEWS_EXT_POINT).getExtensions();
		for(int i = 0; i < extensions.size(); i++)
		{
			Extension extension = extensions.get(i);
			Element workbenchContent = extension.getXml();
			List<Element> views = workbenchContent.selectElements("view");
			for(int j = 0; j < views.size(); j++)
			{
				Element view = views.get(j);
				String editableObjectClass = view.getAttribute("editableObjectClass");
				// Views without editableObjectClass are skipped.
				if(editableObjectClass != null)
				{
					String viewId = view.getAttribute("id");
					List editorIds = editors.get(editableObjectClass);
					if(editorIds == null)
					{
						editorIds = new ArrayList();
						editors.put(editableObjectClass, editorIds);
					}
					editorIds.add(viewId);
				}
			}
		}
	}
	
	public static EditorRegistry getInstance()
	{
		if(instance == null)
		{
			instance = new EditorRegistry();
		}
		return instance;
	}

	public static void setImplementation(EditorRegistry reg)
	{
		instance = reg;
	}
	
	public String getDefaultEditorId(Object obj)
	{
		String editorId = null;
		// Only the exact runtime class name is looked up; superclasses and interfaces are not
		// considered.
		String objectClass = obj.getClass().getName();
		List ids = editors.get(objectClass);
		if(ids != null && ids.size() > 0)
		{
			editorId = (String)ids.get(0);
		}
		return editorId;
	}
}
