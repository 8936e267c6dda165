/*
 * Implements the VereinsService remote interface on the server for members, services, equipment
 * and lookup lists. Each public method first passes the caller's session id to checkSession,
 * sometimes with a required permission. It then works through the shared default EntityManager
 * inside a transaction that it opens and closes itself. Searches turn the filled fields of a
 * template object into a ConditionGroup and leave out soft-deleted rows. The store methods for the
 * main entities write an object only when its values changed, and otherwise hand it to the
 * replication utility. Persistence errors go to handleException, which rolls back that shared
 * transaction and rethrows the error as a RemoteException.
 */
package de.bramezo.verein.rcp.service;

import de.bramezo.authentication.AuthorizationException;
import de.bramezo.authentication.PermissionType;
import de.bramezo.authentication.Session;
import de.bramezo.authentication.SessionManager;
import de.bramezo.authentication.User;
import de.bramezo.log.Log;
import de.bramezo.opa.AttributeByPath;
import de.bramezo.opa.ComplexCondition;
import de.bramezo.opa.Condition;
import de.bramezo.opa.ConditionGroup;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.Operator;
import de.bramezo.opa.PersistenceException;
import de.bramezo.remotecall.DefaultClientHandler;
import de.bramezo.remotecall.RemoteCallException;
import de.bramezo.util.GUID;
import de.bramezo.util.Utilities;
import de.bramezo.util.rcp.ObjectLock;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidationUtilities;
import de.bramezo.verein.Constants;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.MitgliedsErweiterung;
import de.bramezo.verein.Verein;
import de.bramezo.verein.banking.BeitragsArt;
import de.bramezo.verein.dienst.Dienst;
import de.bramezo.verein.dienst.DienstErweiterung;
import de.bramezo.verein.dienst.Dienstart;
import de.bramezo.verein.dienst.Zielgruppe;
import de.bramezo.verein.dienstgrad.Dienstgrad;
import de.bramezo.verein.ehrung.Ehrung;
import de.bramezo.verein.funktionen.FunctionHistoryEntry;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.geraet.GeraeteErweiterung;
import de.bramezo.verein.geraet.Pruefung;
import de.bramezo.verein.geraet.PruefungsTyp;
import de.bramezo.verein.lehrgang.Lehrgang;
import de.bramezo.verein.objects.Funktion;
import de.bramezo.verein.objects.Gruppe;
import de.bramezo.verein.objects.Status;
import de.bramezo.verein.rcp.VereinsService;
import de.bramezo.verein.rcp.service.persistence.DienstDAO;
import de.bramezo.verein.rcp.service.persistence.GeraetDAO;
import de.bramezo.verein.rcp.service.persistence.MitgliedDAO;
import de.bramezo.verein.rcp.service.statistik.DienstStatistik;
import de.bramezo.verein.rcp.service.statistik.GeburtstagsListe;
import de.bramezo.verein.rcp.service.statistik.MitgliederStatistik;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * The only field is the logger. Every method fetches EntityManager.getDefaultEntityManager()
 * itself, so the transaction a method starts is the same one that handleException later rolls
 * back.
 */
public class VereinsServiceHandler extends DefaultClientHandler implements VereinsService
{
	private static final Log LOG = Log.getLogger(VereinsServiceHandler.class);

	/**
	 * With no permissions given, only the session id is checked; otherwise the varargs are passed
	 * on to SessionManager.checkSession unchanged.
	 */
	private Session checkSession(GUID sessionId, PermissionType...permissions) throws RemoteCallException
	{
		Session session = null;
		try
		{
			SessionManager.getInstance();
			session = SessionManager.checkSession(sessionId, permissions);
			// The session is bound to the current thread only after the check succeeds, so later
			// code in this call sees a checked session.
			SessionManager.getInstance().registerWithThreadContext(session);
		}
		catch (AuthorizationException e)
		{
			LOG.log(e.getMessage(), e);
			// The caller receives a RemoteCallException that keeps the original message and cause;
			// the log entry holds the full stack.
			throw new RemoteCallException(e.getMessage(), e);
		}
		return session;
	}

	/**
	 * Returns the distinct members who took part in at least one Dienst of the given Zielgruppe
	 * within the last monate months. A native query first collects participant ids, then a second
	 * query loads the Mitglied objects for those ids.
	 */
	@Override
	public List<Mitglied> findMitglieder(GUID sessionId, Zielgruppe zielgruppe, int monate) throws Exception
	{
		Session session = checkSession(sessionId);
		List<Mitglied> mitglieder = new ArrayList<Mitglied>();
		// A null Zielgruppe returns an empty list before any transaction is opened.
		if(zielgruppe == null)
		{
			return mitglieder;
		}
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			int months = monate;
			List<Dienst> dienste = null;
			ComplexCondition<Dienst> query = new ComplexCondition<Dienst>(em, Dienst.class);
			query.setPaths(new String[] {"teilnehmer"});
			query.setDistinct(true);
			ConditionGroup cgroup = new ConditionGroup();
			Condition con = new Condition(null, "zielgruppe", Operator.EQUALS, zielgruppe);
			cgroup.addCondition(con);
			Calendar cal = new GregorianCalendar();
			// Subtracting whole months also rolls back across years. For example, run on 15 March
			// with monate 6, refDate is 15 September of the previous year at the current time of
			// day.
			cal.add(Calendar.MONTH, -1*months);
			Date refDate = cal.getTime();

			// Services dated on or after that instant count, so a larger monate widens the window.
			con = new Condition(null, "datum", Operator.GREATER_EQUAL, refDate);
			cgroup.addCondition(con);

			query.setConditions(cgroup);

			List<AttributeByPath> selectedAttributes = new ArrayList<AttributeByPath>();
			AttributeByPath attr = new AttributeByPath("teilnehmer", "id");
			selectedAttributes.add(attr);
			// The native mode with the single attribute teilnehmer.id makes the query return raw
			// rows with an "id" column instead of Dienst objects. setDistinct above collapses
			// members who attended several services.
			query.setNative(selectedAttributes);
			ResultSet result = em.getByComplexConditionAsResultSet(query);
			List<GUID> ids = new ArrayList<GUID>();
			while(result.next())
			{
				// The ids arrive as strings and are parsed back into GUIDs for the IN condition.
				ids.add(GUID.fromString(result.getString("id")));
			}
			// When no one attended, the second query is skipped and the empty list created above
			// is returned.
			if(ids.size() > 0)
			{
				ComplexCondition<Mitglied> cquery = new ComplexCondition<Mitglied>(em, Mitglied.class);
				cgroup = new ConditionGroup();
				con = new Condition(null, "id", Operator.IN, ids);
				cgroup.addCondition(con);
				cquery.setConditions(cgroup);
				mitglieder = em.getByComplexCondition(cquery);
			}
			// The transaction is closed only on success; on any failure handleException rolls it
			// back instead.
			em.closeTransaction();
		}
		catch(Exception ex)
		{
			// handleException always throws, so the return below is reached only on success.
			handleException("", ex);
		}
		return mitglieder;
	}

	/**
	 * Template search: vorname and nachname match as case-insensitive prefixes, mitgliedsnummer as
	 * a case-insensitive exact value, and status by equality. An empty template leaves only the
	 * deleted filter, so it returns every member not flagged deleted.
	 */
	@Override
	public List<Mitglied> findMitglieder(GUID sessionId, Mitglied template) throws Exception
	{
		List<Mitglied> mitglieder = null;
		try
		{
			// Because the session check sits inside the try, an authorization failure also goes
			// through handleException and reaches the caller as a RemoteException.
			Session session = checkSession(sessionId);
			EntityManager em = EntityManager.getDefaultEntityManager();
			em.startTransaction();
			ComplexCondition<Mitglied> cquery = new ComplexCondition<Mitglied>(em, Mitglied.class);
			// Integer.MAX_VALUE as depth loads the referenced objects of each member without a
			// depth limit.
			cquery.setDepth(Integer.MAX_VALUE);
			ConditionGroup conditions = new ConditionGroup();
			if(template.getVorname().isNotEmpty())
			{
				Condition con = new Condition(null, "vorname", Operator.BEGINS_WITH, template.getVorname().getValue());
				con.setIgnoreCase(true);
				conditions.addCondition(con);
			}
			if(template.getNachname().isNotEmpty())
			{
				Condition con = new Condition(null, "nachname", Operator.BEGINS_WITH, template.getNachname().getValue());
				con.setIgnoreCase(true);
				conditions.addCondition(con);
			}
			if(template.getMitgliedsnummer().isNotEmpty())
			{
				Condition con = new Condition(null, "mitgliedsnummer", Operator.EQUALS, template.getMitgliedsnummer().getValue());
				con.setIgnoreCase(true);
				conditions.addCondition(con);
			}
			if(template.getStatus().isNotNull())
			{
				Condition con = new Condition(null, "status", Operator.EQUALS, template.getStatus().getValue());
				conditions.addCondition(con);
			}
			//Filter löschdaten
			Condition con = new Condition(null, "deleted", Operator.NOT_EQUAL, true);
			conditions.addCondition(con);

			cquery.setConditions(conditions);
			mitglieder = em.getByComplexCondition(cquery);
			em.closeTransaction();
		}
		catch(Exception ex)
		{
			handleException("", ex);
		}
		return mitglieder;
	}

	/**
	 * Requires READ_MITGLIED_PERMISSION, unlike the other searches, which need only a valid
	 * session. Results are ordered by datum.
	 */
	@Override
	public List<Dienst> findDienste(GUID sessionId, Dienst template) throws Exception
	{
		Session session = checkSession(sessionId, Constants.READ_MITGLIED_PERMISSION);
		List<Dienst> dienste = null;
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			ConditionGroup cgroup = new ConditionGroup();
			if(template.getDatum().isNotNull())
			{
				Date date = template.getDatum().getValue();
				Calendar cal = new GregorianCalendar();
				cal.setTime(date);
				// The template date is cut to 00:00:00.000 local time before the EQUALS compare.
				// For example, 14:30 on 3 May becomes 00:00 on 3 May, so only rows whose datum
				// equals that midnight match.
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE,0);
				cal.set(Calendar.SECOND,0);
				cal.set(Calendar.MILLISECOND, 0);
				date = cal.getTime();
				Condition con = new Condition(null, "datum", Operator.EQUALS, date);
				cgroup.addCondition(con);
			}
			if(template.getZielgruppe().isNotNull())
			{
				Condition con = new Condition(null, "zielgruppe", Operator.EQUALS, template.getZielgruppe().getValue());
				cgroup.addCondition(con);
			}
			if(template.getDienstart().isNotNull())
			{
				Condition con = new Condition(null, "dienstart", Operator.EQUALS, template.getDienstart().getValue());
				cgroup.addCondition(con);
			}
			//Filter löschdaten
			Condition con = new Condition(null, "deleted", Operator.NOT_EQUAL, true);
			cgroup.addCondition(con);

			ComplexCondition<Dienst> cond = new ComplexCondition<Dienst>(em, Dienst.class);
			// Ordering uses the datum attribute as mapped for Dienst by the entity manager's
			// object mapper.
			cond.setOrderBy(em.getObjectMapper(Dienst.class).getAttribute("datum"));
			cond.setConditions(cgroup);
			dienste = em.getByComplexCondition(cond);
			em.closeTransaction();
		}
		catch(PersistenceException ex)
		{
			handleException("", ex);
		}
		return dienste;
	}

	/**
	 * Equipment search: bezeichnung, typ and inventarnummer each match as case-insensitive
	 * prefixes when filled. Deleted rows are excluded, and results load at unlimited depth.
	 */
	@Override
	public List<Geraet> findGeraet(GUID sessionId, Geraet template) throws Exception
	{
		List<Geraet> geraete = null;
		try
		{
			Session session = checkSession(sessionId);
			EntityManager em = EntityManager.getDefaultEntityManager();
			em.startTransaction();
			ConditionGroup cgroup = new ConditionGroup();
			if(template.getBezeichnung().isNotEmpty())
			{
				Condition con = new Condition(null, "bezeichnung", Operator.BEGINS_WITH, template.getBezeichnung().getValue());
				con.setIgnoreCase(true);
				cgroup.addCondition(con);
			}
			if(template.getTyp().isNotEmpty())
			{
				Condition con = new Condition(null, "typ", Operator.BEGINS_WITH, template.getTyp().getValue());
				con.setIgnoreCase(true);
				cgroup.addCondition(con);
			}
			if(template.getInventarnummer().isNotEmpty())
			{
				Condition con = new Condition(null, "inventarnummer", Operator.BEGINS_WITH, template.getInventarnummer().getValue());
				con.setIgnoreCase(true);
				cgroup.addCondition(con);
			}
			//Filter löschdaten
			Condition con = new Condition(null, "deleted", Operator.NOT_EQUAL, true);
			cgroup.addCondition(con);

			ComplexCondition<Geraet> cond = new ComplexCondition<Geraet>(em, Geraet.class);
			cond.setDepth(Integer.MAX_VALUE);
			cond.setConditions(cgroup);
			geraete = em.getByComplexCondition(cond);
			em.closeTransaction();
		}
		catch(Exception ex)
		{
			handleException("", ex);
		}
		return geraete;
	}

	@Override
	public List<MitgliedsErweiterung> getErweiterungen(GUID sessionId, Mitglied m) throws Exception
	{
		// The DAO fills the extensions into the passed member, and that same list is returned. No
		// transaction or handleException wrapping happens here, so DAO errors reach the caller
		// directly.
		Session session = checkSession(sessionId);
		MitgliedDAO.getInstance().loadErweiterungen(m);
		return m.getErweiterungen();
	}

	@Override
	public List<DienstErweiterung> getErweiterungen(GUID sessionId, Dienst m) throws Exception
	{
		Session session = checkSession(sessionId);
		// This follows the same pattern as the member overload, using the Dienst DAO.
		DienstDAO.getInstance().loadErweiterungen(m);
		return m.getErweiterungen();
	}

	@Override
	public List<GeraeteErweiterung> getErweiterungen(GUID sessionId, Geraet m) throws Exception
	{
		Session session = checkSession(sessionId);
		// This follows the same pattern as the member overload, using the Geraet DAO.
		GeraetDAO.getInstance().loadErweiterungen(m);
		return m.getErweiterungen();
	}

	@Override
	public List<Gruppe> getAllGruppe(GUID sessionId) throws Exception
	{
		List<Gruppe> gruppen = null;
		try
		{
			Session session = checkSession(sessionId);
			EntityManager em = EntityManager.getDefaultEntityManager();
			em.startTransaction();
			// An empty condition string loads every Gruppe. Unlike Dienstart or Zielgruppe, no
			// deleted filter is applied.
			gruppen = em.getByConditionAsList(Gruppe.class, "");
			em.closeTransaction();
		}
		catch(Exception ex)
		{
			handleException("", ex);
		}
		return gruppen;
	}

	@Override
	public List<Dienstart> getAllDienstart(GUID sessionId) throws Exception
	{
		List<Dienstart> dienstarten = null;
		try
		{
			Session session = checkSession(sessionId);
			EntityManager em = EntityManager.getDefaultEntityManager();
			em.startTransaction();
			dienstarten = em.getByConditionAsList(Dienstart.class, "");
			// Soft-deleted service types are removed from the loaded list in memory rather than in
			// the query.
			Utilities.filterDeleted(dienstarten);
			em.closeTransaction();
		}
		catch(Exception ex)
		{
			handleException("", ex);
		}
		return dienstarten;
	}

	@Override
	public List<Zielgruppe> getAllZielgruppe(GUID sessionId) throws Exception
	{
		List<Zielgruppe> zielgruppen = null;
		try
		{
			Session session = checkSession(sessionId);
			EntityManager em = EntityManager.getDefaultEntityManager();
			em.startTransaction();
			// All rows are loaded, and the deleted ones are then dropped in memory.
			zielgruppen = em.getByConditionAsList(Zielgruppe.class, "");
			Utilities.filterDeleted(zielgruppen);
			em.closeTransaction();
		}
		catch(Exception ex)
		{
			handleException("", ex);
		}
		return zielgruppen;
	}

	@Override
	public List<Funktion> getAllFunktion(GUID sessionId) throws Exception
	{
		List<Funktion> funktionen = null;
		try
		{
			Session session = checkSession(sessionId);
			EntityManager em = EntityManager.getDefaultEntityManager();
			em.startTransaction();
			// Every Funktion is returned; the list is not filtered.
			funktionen = em.getByConditionAsList(Funktion.class, "");
			em.closeTransaction();
		}
		catch(Exception ex)
		{
			handleException("", ex);
		}
		return funktionen;
	}

	@Override
	public List<PruefungsTyp> getAllPruefungsTypen(GUID sessionId) throws Exception
	{
		List<PruefungsTyp> pruefungsTypen = null;
		try
		{
			Session session = checkSession(sessionId);
			EntityManager em = EntityManager.getDefaultEntityManager();
			em.startTransaction();
			// Every PruefungsTyp is returned; the list is not filtered.
			pruefungsTypen = em.getByConditionAsList(PruefungsTyp.class, "");
			em.closeTransaction();
		}
		catch(Exception ex)
		{
			handleException("", ex);
		}
		return pruefungsTypen;
	}

	@Override
	public List<Status> getAllStatus(GUID sessionId) throws Exception
	{
		List<Status> status = null;
		try
		{
			Session session = checkSession(sessionId);
			EntityManager em = EntityManager.getDefaultEntityManager();
			em.startTransaction();
			// Every Status is returned; the list is not filtered.
			status = em.getByConditionAsList(Status.class, "");
			em.closeTransaction();
		}
		catch(Exception ex)
		{
			handleException("", ex);
		}
		return status;
	}

	@Override
	public List<BeitragsArt> getAllBeitragsArt(GUID sessionId) throws Exception
	{
		List<BeitragsArt> beitragsarten = null;
		try
		{
			Session session = checkSession(sessionId);
			EntityManager em = EntityManager.getDefaultEntityManager();
			em.startTransaction();
			// Every BeitragsArt is returned; the list is not filtered.
			beitragsarten = em.getByConditionAsList(BeitragsArt.class, "");
			em.closeTransaction();
		}
		catch(Exception ex)
		{
			handleException("", ex);
		}
		return beitragsarten;
	}

	@Override
	public List<Lehrgang> getAllLehrgang(GUID sessionId) throws Exception
	{
		List<Lehrgang> lehrgaenge = null;
		try
		{
			Session session = checkSession(sessionId);
			EntityManager em = EntityManager.getDefaultEntityManager();
			em.startTransaction();
			// This overload takes a load depth; Integer.MAX_VALUE loads each course's references
			// fully before the deleted entries are filtered out.
			lehrgaenge = em.getByConditionAsList(Lehrgang.class, "", Integer.MAX_VALUE);
			Utilities.filterDeleted(lehrgaenge);
			em.closeTransaction();
		}
		catch(Exception ex)
		{
			handleException("", ex);
		}
		return lehrgaenge;
	}

	@Override
	public List<Dienstgrad> getAllDienstgrad(GUID sessionId) throws Exception
	{
		List<Dienstgrad> dienstgrade = null;
		try
		{
			Session session = checkSession(sessionId);
			EntityManager em = EntityManager.getDefaultEntityManager();
			em.startTransaction();
			// Service ranks are loaded at full depth and soft-deleted ones are dropped, as for
			// courses.
			dienstgrade = em.getByConditionAsList(Dienstgrad.class, "", Integer.MAX_VALUE);
			Utilities.filterDeleted(dienstgrade);
			em.closeTransaction();
		}
		catch(Exception ex)
		{
			handleException("", ex);
		}
		return dienstgrade;
	}

	@Override
	public List<Ehrung> getAllEhrung(GUID sessionId) throws Exception
	{
		List<Ehrung> ehrungen = null;
		try
		{
			Session session = checkSession(sessionId);
			EntityManager em = EntityManager.getDefaultEntityManager();
			em.startTransaction();
			// Honours are loaded at default depth, then deleted entries are dropped.
			ehrungen = em.getByConditionAsList(Ehrung.class, "");
			Utilities.filterDeleted(ehrungen);
			em.closeTransaction();
		}
		catch(Exception ex)
		{
			handleException("", ex);
		}
		return ehrungen;
	}

	/**
	 * Saves a member together with the extensions from list, under a per-member lock and
	 * WRITE_MITGLIED_PERMISSION. The member's own row is written only when it is new or its own
	 * fields changed; each extension is written when it changed or the member is new.
	 */
	@Override
	public void store(GUID sessionId, Mitglied m, List<MitgliedsErweiterung> list, FunctionHistoryEntry entry1, FunctionHistoryEntry entry2) throws Exception
	{
		String cacheKey = null;
		try
		{
			Session session = checkSession(sessionId, Constants.WRITE_MITGLIED_PERMISSION);
			// The passed extensions are appended to the member before anything is compared or
			// stored.
			m.getErweiterungen().addAll(list);
			EntityManager em = EntityManager.getDefaultEntityManager();
			cacheKey = em.getCacheKey(m);
			// The lock is keyed by the member's cache key and taken before the transaction starts,
			// so two saves of the same member run one after the other.
			ObjectLock.getInstance().lock(cacheKey);
			em.startTransaction();
			boolean markMitglied = true;
			List<ValidateableObject<?>> erweiterungenVObjects = new ArrayList<ValidateableObject<?>>();
			for(MitgliedsErweiterung erw : list)
			{
				erweiterungenVObjects.addAll(erw.getValidateableObjects());
			}
			List<ValidateableObject<?>> tmp = new ArrayList<ValidateableObject<?>>(m.getValidateableObjects());
			// The member's validateable objects include those of its extensions. Removing the
			// extension values leaves only the member's own fields, so a change in an extension
			// alone does not rewrite the member row.
			tmp.removeAll(erweiterungenVObjects);
			// isNew is read before anything is stored, so a new member and all of its extensions
			// are written.
			boolean isNew = !em.exists(m);
			if(ValidationUtilities.isChanged(tmp) || isNew)
			{
				em.store(m, Integer.MAX_VALUE);
				markMitglied = false;
			}
			for(MitgliedsErweiterung erw : m.getErweiterungen())
			{
				if(ValidationUtilities.isChanged(erw.getValidateableObjects()) || isNew)
				{
					em.store(erw, Integer.MAX_VALUE);
					// After an extension is written, the member is evicted from the cache so the
					// next load reads the updated extension data.
					em.removeFromCache(m);
				}
			}
			if(markMitglied)
			{
				// When the member row itself was not stored, it is passed to the replication
				// utility's markAndStore instead.
				de.bramezo.replication.Utilities.markAndStore(m);
			}
			em.closeTransaction();
			ObjectLock.getInstance().unlock(cacheKey, false);
			// Setting cacheKey to null after the unlock tells the catch block that the lock was
			// already released if applying the values throws.
			cacheKey = null;
			// Values are applied only after the commit and unlock, so a failed save never reaches
			// this step.
			ValidationUtilities.applyValidateableObjects(m);
		}
		catch(Exception ex)
		{
			// the lock taken above is given back, else later saves of the member wait for it
			ObjectLock.getInstance().unlock(cacheKey, false);
			handleException("", ex);
		}
	}

	/**
	 * Saves a service and its extensions under WRITE_DIENST_PERMISSION. Besides its validateable
	 * values, a change in any of the four reference fields (dienstart, teilnehmer, geraete,
	 * zielgruppe) also causes the service row to be written.
	 */
	@Override
	public void store(GUID sessionId, Dienst dienst, List<DienstErweiterung> list) throws Exception
	{
		Session session = checkSession(sessionId, Constants.WRITE_DIENST_PERMISSION);
		dienst.getErweiterungen().addAll(list);
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			boolean markDienst = true;
			if(ValidationUtilities.isChanged(dienst.getValidateableObjects()) || dienst.getDienstart().isChanged() ||
				dienst.getTeilnehmer().isChanged() || dienst.getGeraete().isChanged() || dienst.getZielgruppe().isChanged())
			{
				em.store(dienst, Integer.MAX_VALUE);
				markDienst = false;
			}
			for(DienstErweiterung erw : dienst.getErweiterungen())
			{
				// Newness is checked per extension here, so an extension not yet in the database
				// is stored even when its values are unchanged.
				if(ValidationUtilities.isChanged(erw.getValidateableObjects()) || !em.exists(erw))
				{
					em.store(erw, Integer.MAX_VALUE);
					// The service is evicted from the cache so that a later load sees the stored
					// extension.
					em.removeFromCache(dienst);
				}
			}

			if(markDienst)
			{
				de.bramezo.replication.Utilities.markAndStore(dienst);
			}
			em.closeTransaction();
			// Applying happens after the commit. The four reference fields are applied one by one
			// next to the validateable values.
			ValidationUtilities.applyValidateableObjects(dienst);
			dienst.getDienstart().apply(true);
			dienst.getTeilnehmer().apply(true);
			dienst.getGeraete().apply(true);
			dienst.getZielgruppe().apply(true);
			for(DienstErweiterung erw : dienst.getErweiterungen())
			{
				// Only extensions that still report a change are applied.
				if(ValidationUtilities.isChanged(erw.getValidateableObjects()))
				{
					ValidationUtilities.applyValidateableObjects(erw);
				}
			}
		}
		catch(PersistenceException ex)
		{
			handleException("", ex);
		}
	}

	/**
	 * Saves a piece of equipment and its extensions under WRITE_GERAET_PERMISSION. A changed
	 * assigned member (getMitglied) also causes the equipment row to be written.
	 */
	@Override
	public void store(GUID sessionId, Geraet geraet, List<GeraeteErweiterung> list) throws Exception
	{
		Session session = checkSession(sessionId, Constants.WRITE_GERAET_PERMISSION);
		geraet.getErweiterungen().addAll(list);
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			boolean markGeraet = true;
			if(ValidationUtilities.isChanged(geraet.getValidateableObjects()) || geraet.getMitglied().isChanged())
			{
				em.store(geraet, Integer.MAX_VALUE);
				markGeraet = false;
			}
			for(GeraeteErweiterung erw : geraet.getErweiterungen())
			{
				if(ValidationUtilities.isChanged(erw.getValidateableObjects()) || !em.exists(erw))
				{
					em.store(erw, Integer.MAX_VALUE);
					// The equipment is evicted from the cache after an extension is written, as in
					// the service save.
					em.removeFromCache(geraet);
				}
			}
			if(markGeraet)
			{
				de.bramezo.replication.Utilities.markAndStore(geraet);
			}
			em.closeTransaction();
			ValidationUtilities.applyValidateableObjects(geraet);
			// The member reference is applied separately from the validateable values, after the
			// commit.
			geraet.getMitglied().apply(true);
			for(GeraeteErweiterung erw : geraet.getErweiterungen())
			{
				if(ValidationUtilities.isChanged(erw.getValidateableObjects()))
				{
					ValidationUtilities.applyValidateableObjects(erw);
				}
			}
		}
		catch(PersistenceException ex)
		{
			handleException("", ex);
		}
	}

	/**
	 * A test record is stored unconditionally at full depth under WRITE_GERAET_PERMISSION; no
	 * change check is made.
	 */
	@Override
	public void store(GUID sessionId, Pruefung pruefung) throws Exception
	{
		Session session = checkSession(sessionId, Constants.WRITE_GERAET_PERMISSION);
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			em.store(pruefung, Integer.MAX_VALUE);
			em.closeTransaction();
		}
		catch(PersistenceException ex)
		{
			handleException("", ex);
		}
	}

	/**
	 * A service type is stored unconditionally and needs WRITE_DIENST_PERMISSION.
	 */
	@Override
	public void store(GUID sessionId, Dienstart dienstart) throws Exception
	{
		Session session = checkSession(sessionId, Constants.WRITE_DIENST_PERMISSION);
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			em.store(dienstart, Integer.MAX_VALUE);
			em.closeTransaction();
		}
		catch(PersistenceException ex)
		{
			handleException("", ex);
		}
	}

	/**
	 * The club record is stored unconditionally; a valid session is enough here.
	 */
	@Override
	public void store(GUID sessionId, Verein verein) throws Exception
	{
		Session session = checkSession(sessionId);
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			em.store(verein, Integer.MAX_VALUE);
			em.closeTransaction();
		}
		catch(PersistenceException ex)
		{
			handleException("", ex);
		}
	}

	/**
	 * Logs the full exception, rolls back the default entity manager's transaction, and then
	 * always throws. A failing rollback is only logged, so the RemoteException is thrown either
	 * way. Only the message is passed on, and every call site passes an empty one, so the cause is
	 * found only in the log.
	 */
	private void handleException(String message, Exception ex) throws RemoteException
	{
		LOG.error(message, ex);
		try
		{
			EntityManager em = EntityManager.getDefaultEntityManager();
			em.rollbackTransaction();
		}
		catch(PersistenceException e)
		{
			LOG.error("Error in rollback", e);
		}
		throw new RemoteException(message);
	}

	/**
	 * Looks up the single Verein whose authenticationContext_id equals the id of the session
	 * user's context, and loads it at full depth.
	 */
	@Override
	public Verein getVerein(GUID sessionId) throws Exception
	{
		Session session = checkSession(sessionId);
		User user = session.getUser();
		Verein verein = null;
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			// The condition is a SQL fragment built by string concatenation with the context id
			// quoted.
			verein = em.getByCondition(Verein.class, "authenticationContext_id='"+user.getContext().getId()+"'", Integer.MAX_VALUE);
			em.closeTransaction();
		}
		catch(PersistenceException ex)
		{
			handleException("", ex);
		}
		return verein;
	}

	/**
	 * For each new or changed honour, an already stored copy is loaded by id. If one exists, only
	 * the name is copied onto it and the loaded copy is stored, so its other stored values stay.
	 * Otherwise the passed object is stored as new.
	 */
	@Override
	public void store(GUID sessionId, List<Ehrung> newOrChanged, List<Ehrung> removed) throws Exception
	{
		Session session = checkSession(sessionId);
		User user = session.getUser();
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			for(Ehrung ehrung:newOrChanged)
			{
				Ehrung existing = em.getByPrimaryKey(Ehrung.class, Integer.MAX_VALUE, new Object[] {ehrung.getId()});
				if(existing != null)
				{
					existing.getName().setValue(ehrung.getName().getValue());
					ehrung = existing;
				}
				// Here the values are applied before storing, in contrast to the member, service
				// and equipment saves, which apply them after the commit.
				ValidationUtilities.applyValidateableObjects(ehrung);
				em.store(ehrung, Integer.MAX_VALUE);
			}
			for(Ehrung ehrung : removed)
			{
				// Removal only sets the deleted flag and stores the row, which the getAll methods
				// then filter out.
				ehrung.setDeleted(true);
				em.store(ehrung, Integer.MAX_VALUE);
			}
			em.closeTransaction();
		}
		catch(PersistenceException ex)
		{
			handleException("", ex);
		}
	}

	/**
	 * Same merge pattern as for honours; rule and name are copied onto an existing rank before
	 * storing.
	 */
	@Override
	public void storeDienstgrade(GUID sessionId, List<Dienstgrad> newOrChanged, List<Dienstgrad> removed) throws Exception
	{
		Session session = checkSession(sessionId);
		User user = session.getUser();
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			for(Dienstgrad dienstgrad: newOrChanged)
			{
				Dienstgrad existing = em.getByPrimaryKey(Dienstgrad.class, Integer.MAX_VALUE, new Object[] {dienstgrad.getId()});
				if(existing != null)
				{
					existing.setRule(dienstgrad.getRule());
					existing.getName().setValue(dienstgrad.getName().getValue());
					dienstgrad = existing;
				}
				ValidationUtilities.applyValidateableObjects(dienstgrad);
				em.store(dienstgrad, Integer.MAX_VALUE);
			}
			for(Dienstgrad dienstgrad : removed)
			{
				// Removed ranks are soft-deleted by setting the flag and storing them.
				dienstgrad.setDeleted(true);
				em.store(dienstgrad, Integer.MAX_VALUE);
			}
			em.closeTransaction();
		}
		catch(PersistenceException ex)
		{
			handleException("", ex);
		}
	}

	/**
	 * Same merge pattern; for an existing course, rule, name, groups and the obsolete flag are
	 * copied onto the loaded copy.
	 */
	@Override
	public void storeLehrgaenge(GUID sessionId, List<Lehrgang> newOrChanged, List<Lehrgang> removed) throws Exception
	{
		Session session = checkSession(sessionId);
		User user = session.getUser();
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			for(Lehrgang lg: newOrChanged)
			{
				Lehrgang existing = em.getByPrimaryKey(Lehrgang.class, Integer.MAX_VALUE, new Object[] {lg.getId()});
				if(existing != null)
				{
					existing.setRule(lg.getRule());
					existing.getName().setValue(lg.getName().getValue());
					existing.getGruppen().setValue(lg.getGruppen().getValue());
					existing.getObsolete().setValue(lg.getObsolete().isTrue());
					lg = existing;
				}
				ValidationUtilities.applyValidateableObjects(lg);
				em.store(lg, Integer.MAX_VALUE);
			}
			for(Lehrgang lg : removed)
			{
				// Removed courses are soft-deleted, not removed from the database.
				lg.setDeleted(true);
				em.store(lg, Integer.MAX_VALUE);
			}
			em.closeTransaction();
		}
		catch(PersistenceException ex)
		{
			handleException("", ex);
		}
	}

	/**
	 * Builds the service statistic for the period and Zielgruppe, and returns the list given by
	 * getUnknownKeywords. A client can then supply values for these keywords to
	 * createDienstStatistik.
	 */
	@Override
	public List<String> prepareDienstStatistik(GUID sessionId, Date start, Date ende, Zielgruppe zielgruppe) throws Exception
	{
		Session session = checkSession(sessionId);
		DienstStatistik stat = new DienstStatistik(start, ende, zielgruppe);
		return stat.getUnknownKeywords();
	}

	@Override
	public String createDienstStatistik(GUID sessionId, Date start, Date ende, Zielgruppe zielgruppe, Map<String, String> keywords) throws Exception
	{
		Session session = checkSession(sessionId);
		// The statistic is built again from the same arguments. Saving it with the keyword map
		// yields a File, and its path string is returned.
		DienstStatistik stat = new DienstStatistik(start, ende, zielgruppe);
		File fid = stat.save(keywords);
		return fid.toString();
	};

	@Override
	public List<String> prepareMitgliederStatistik(GUID sessionId, Date stichtag, Status status) throws Exception
	{
		// This mirrors prepareDienstStatistik for the member statistic, using a key date and a
		// Status.
		Session session = checkSession(sessionId);
		MitgliederStatistik stat = new MitgliederStatistik(stichtag, status);
		return stat.getUnknownKeywords();
	}

	@Override
	public String createMitgliederStatistik(GUID sessionId, Date stichtag, Status status, Map<String, String> keywords) throws Exception
	{
		Session session = checkSession(sessionId);
		// The statistic is rebuilt from the same key date and status, saved with the keywords, and
		// the path of the written file is returned.
		MitgliederStatistik stat = new MitgliederStatistik(stichtag, status);
		File fid = stat.save(keywords);
		return fid.toString();
	};

	@Override
	public String createGeburtstagsListe(GUID sessionId, Date stichtag, Map<String, String> keywords) throws Exception
	{
		Session session = checkSession(sessionId);
		// The birthday list has no prepare step here; the keywords go straight to save and the
		// file path is returned.
		GeburtstagsListe stat = new GeburtstagsListe(stichtag);
		File fid = stat.save(keywords);
		return fid.toString();
	};
}
