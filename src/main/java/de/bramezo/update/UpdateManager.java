/*
 * Runs the runtime updates declared at the extension point. For each update element it makes an
 * instance, hands it its parameters and calls execute, then sets RuntimeUpdate.finished.
 */
package de.bramezo.update;

import de.bramezo.trizia.Element;
import de.bramezo.trizia.Extension;
import de.bramezo.trizia.ExtensionManager;

/**
 * Runs the runtime updates declared at the extension point de.bramezo.update.runtimeUpdate:
 * {@code <update class="..."><parameter name="..." value="..."/></update>}.
 */
public class UpdateManager
{
	public void runtimeUpdate() throws Exception
	{
		for(Extension ext : ExtensionManager.getExtensionPoint("de.bramezo.update.runtimeUpdate").getExtensions())
		{
			for(Element el : ext.getXml().getChildsByName("update"))
			{
				// The class must extend RuntimeUpdate and have an accessible no-argument
				// constructor. A failure here or in execute ends the loop, so finished stays
				// false.
				RuntimeUpdate update = (RuntimeUpdate) Class.forName(el.getAttribute("class")).getDeclaredConstructor().newInstance();
				for(Element param : el.getChildsByName("parameter"))
				{
					update.setParameter(param.getAttribute("name"), param.getAttribute("value"));
				}
				update.execute();
			}
		}
		RuntimeUpdate.finished = true;
	}
}
