package de.bramezo.uiapplication;

import de.bramezo.application.Application;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.trizia.ui.TitledMultiPageEditor;

/**
 * A multi-page editor whose save runs in one transaction: beforeSave opens it, afterSave commits
 * it. A save that rolled the transaction back leaves none to commit; afterSave then throws, so the
 * editor stays dirty and its pages apply nothing.
 */
public abstract class PersistenceTitledMultiPageEditor<T> extends TitledMultiPageEditor<T>
{
	private static final Log LOG = Log.getLogger(PersistenceTitledMultiPageEditor.class);

	@Override
	protected void beforeSave() throws Exception
	{
		Application.getEntityManager().startTransaction();
		super.beforeSave();
	}

	@Override
	protected void afterSave() throws Exception
	{
		EntityManager em = Application.getEntityManager();
		// throws when save() rolled the transaction back
		em.getConnection();
		em.closeTransaction();
		super.afterSave();
	}

	@Override
	protected void handleSaveException(Exception ex)
	{
		LOG.error("Save failed", ex);
		try
		{
			Application.getEntityManager().rollbackTransaction();
		}
		catch (Exception e)
		{
			LOG.error("", e);
		}
	}
}
