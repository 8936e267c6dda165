/*
 * Reports the club data that takes part in replication, loads its entities and converts them to
 * and from XML. getSyncRootObjects lists every object the entity manager returns for each class in
 * rootClasses, with its replication version and first primary-key value. getSyncObject expands one
 * such root through the inherited implementation. For Mitglied, Dienst, Geraet and Inventur roots
 * it also attaches their extension or item records as sub-objects, and for BeitragsErweiterung it
 * adds payment history as well. getDataObject loads the entity behind a SyncObject, and
 * serializeDataObject and rebuildDataObject convert it using the converter set built by
 * getSerializer. Each database step opens its own transaction on the replicator's entity manager
 * and rolls it back on failure.
 */
package de.bramezo.verein.rcp.service.replication;

import de.bramezo.application.export.Export;
import de.bramezo.authentication.rcp.service.replication.GUIDConverter;
import de.bramezo.authentication.rcp.service.replication.ValidateableObjectConverter;
import de.bramezo.banking.PaymentHistoryValue;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.Operator;
import de.bramezo.opa.PersistenceException;
import de.bramezo.replication.AbstractReplicationAddon;
import de.bramezo.replication.Replicateable;
import de.bramezo.replication.ReplicationException;
import de.bramezo.replication.SyncObject;
import de.bramezo.replication.SyncRootObject;
import de.bramezo.replication.SystemIdentifier;
import de.bramezo.replication.Utilities;
import de.bramezo.util.AbstractNamedObject;
import de.bramezo.util.GUID;
import de.bramezo.validation.AbstractValidateableObject;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.MitgliedsErweiterung;
import de.bramezo.verein.Verein;
import de.bramezo.verein.banking.BeitragsArt;
import de.bramezo.verein.banking.BeitragsErweiterung;
import de.bramezo.verein.dienst.Dienst;
import de.bramezo.verein.dienst.DienstErweiterung;
import de.bramezo.verein.dienst.Dienstart;
import de.bramezo.verein.dienst.Zielgruppe;
import de.bramezo.verein.dienstgrad.Dienstgrad;
import de.bramezo.verein.ehrung.Ehrung;
import de.bramezo.verein.funktionen.FunctionHistoryEntry;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.geraet.GeraeteErweiterung;
import de.bramezo.verein.geraet.PruefungsTyp;
import de.bramezo.verein.inventur.Inventur;
import de.bramezo.verein.inventur.InventurItem;
import de.bramezo.verein.lehrgang.Lehrgang;
import de.bramezo.verein.objects.Funktion;
import de.bramezo.verein.objects.Gruppe;
import de.bramezo.verein.objects.Status;
import de.bramezo.xml.serializer.XMLSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ReplicationAddon extends AbstractReplicationAddon {

    /**
     * Root types offered for replication. getSyncRootObjects walks them in this order, and
     * getSyncObject expands only the classes found here.
     */
    private static List<Class<?>> rootClasses;

    static {
        rootClasses = new ArrayList<Class<?>>();
        rootClasses.add(BeitragsArt.class);
        rootClasses.add(PruefungsTyp.class);
        rootClasses.add(Zielgruppe.class);
        rootClasses.add(Dienstart.class);
        rootClasses.add(Lehrgang.class);
        rootClasses.add(Dienstgrad.class);
        rootClasses.add(Ehrung.class);
        rootClasses.add(Status.class);
        rootClasses.add(Gruppe.class);
        rootClasses.add(Funktion.class);
        rootClasses.add(Mitglied.class);
        rootClasses.add(Geraet.class);
        rootClasses.add(Dienst.class);
        rootClasses.add(Verein.class);
        rootClasses.add(FunctionHistoryEntry.class);
        rootClasses.add(Inventur.class);

        rootClasses.add(Export.class);
    }

    /**
     * Builds one SyncRootObject per stored object of each root class inside a single transaction,
     * so a query failure ends in an exception rather than a partial list.
     */
    @Override
    public List<SyncRootObject> getSyncRootObjects(SystemIdentifier systemIdentifier) throws ReplicationException {
        List<SyncRootObject> list = new ArrayList<SyncRootObject>();
        EntityManager em = getReplicator().getEntitymanager();
        try {
            em.startTransaction();
            for (Class<?> clazz : rootClasses) {
                // Each class is queried with an empty condition and 0 as the last argument, unlike
                // the Integer.MAX_VALUE passed for the child queries and in getDataObject.
                List<?> objects = em.getByConditionAsList(clazz, "", 0);
                for (Object obj : objects) {
                    // The version comes from the Replicateable wrapper, while the key is only the
                    // first entry of the entity's primary key. getDataObject later looks the
                    // object up by that single value.
                    Replicateable root = Utilities.getReplicateable(em, obj);
                    SyncRootObject sro = new SyncRootObject(clazz.getName(), root.getReplicationVersion(),
                            em.getPrimaryKey(obj)[0]);
                    list.add(sro);
                }
            }
            em.closeTransaction();
        } catch (PersistenceException ex) {
            // If the rollback itself fails, the exception thrown carries neither the rollback
            // failure nor the original one as its cause.
            try {
                em.rollbackTransaction();
            } catch (PersistenceException ex1) {
                throw new ReplicationException("Unable to rollback.");
            }
            throw new ReplicationException("Unable to get SyncRootObjects.", ex);
            
        }
        return list;
    }

    /**
     * Runs the inherited handling first, then builds a placeholder only for Lehrgang and
     * Dienstgrad children, keyed by the child's primary key. That key must be a GUID or the cast
     * throws. For any other class name nothing more happens.
     */
    @Override
    public void createDummyIfAllowed(SyncObject rchild) throws ReplicationException {
        super.createDummyIfAllowed(rchild);
        Object o = null;
        if(Lehrgang.class.getName().equals(rchild.getClassName())) {
            GUID id = (GUID) rchild.getPrimaryKey();
            o = Lehrgang.createDummy(id);
        }
        if(Dienstgrad.class.getName().equals(rchild.getClassName())) {
            GUID id = (GUID) rchild.getPrimaryKey();
            o = Dienstgrad.createDummy(id);
        }
        
        // The placeholder is stored in its own transaction, separate from whatever the super call
        // did.
        if(o!=null) {
            EntityManager em = getReplicator().getEntitymanager();
            try {
                em.startTransaction();
                em.store(o, 0);
                em.closeTransaction();
            } catch (PersistenceException ex) {
                try {
                    em.rollbackTransaction();
                } catch (PersistenceException ex1) {
                    throw new ReplicationException("Unable to rollback.");
                }
                throw new ReplicationException("Unable to create dummy", ex);
                
            }
        }
    }
    
    /**
     * Resolves the root's class by name and lets the superclass build the SyncObject. It then
     * attaches dependent records for four root types, each branch querying by the root's primary
     * key in a separate transaction. A class name that cannot be loaded raises a
     * ReplicationException with an empty message.
     */
    @Override
    public SyncObject getSyncObject(SyncRootObject root, SystemIdentifier systemIdentifier) throws ReplicationException {
        SyncObject sroot = null;
        Class<?> clazz = null;
        try {
            clazz = Class.forName(root.getClassName());
        } catch (ClassNotFoundException e1) {
            throw new ReplicationException("", e1);
        }
        // For classes outside rootClasses the method skips everything and returns null.
        if(rootClasses.contains(clazz)) {
            sroot = super.getSyncObject(root, systemIdentifier);
            if(clazz.equals(Mitglied.class)) {
                EntityManager em = getReplicator().getEntitymanager();
                try {
                    em.startTransaction();
                    List<MitgliedsErweiterung> erweiterungen = em.getByConditionAsList(MitgliedsErweiterung.class, "mitglied_id="+toSqlLiteral(root.getPrimaryKey()), Integer.MAX_VALUE);
                    for (MitgliedsErweiterung erw : erweiterungen) {
                        Replicateable replicateable = Utilities.getReplicateable(em, erw);
                        // Each sub-object records this addon's class name, the child's class, id,
                        // server version and local version, so the replicator can compare every
                        // child on its own.
                        SyncObject so = new SyncObject(getClass().getName(), erw.getClass().getName(), erw.getId(), replicateable.getServerVersion(), replicateable.getLocalVersion());
                        sroot.addSubObject(so);
                        if(erw instanceof BeitragsErweiterung) {
                            BeitragsErweiterung berw = (BeitragsErweiterung) erw;
                            // When no Lastschrift is set, toSqlLiteral(null) turns the null into
                            // the quoted text null, so the condition becomes
                            // currentDebitNote_id='null'.
                            List<PaymentHistoryValue> phis = em.getByConditionAsList(PaymentHistoryValue.class, "currentDebitNote_id="+toSqlLiteral(berw.getLastschrift() == null ? null : berw.getLastschrift().getId()), Integer.MAX_VALUE);
                            for (PaymentHistoryValue phi : phis) {
                                replicateable = Utilities.getReplicateable(em, phi);
                                SyncObject sophis = new SyncObject(getClass().getName(), phi.getClass().getName(), phi.getId(), replicateable.getServerVersion(), replicateable.getLocalVersion());
                                // Payment history entries hang under their extension's SyncObject,
                                // not under the root, which gives a three-level tree.
                                so.addSubObject(sophis);
                            }
                        }
                    }
                    em.closeTransaction();
                } catch (PersistenceException ex) {
                    try {
                        em.rollbackTransaction();
                    } catch (PersistenceException ex1) {
                        throw new ReplicationException("Unable to rollback.");
                    }
                    throw new ReplicationException("Unable to get SyncRootObjects.", ex);
                    
                }
            }
            if(clazz.equals(Dienst.class)) {
                EntityManager em = getReplicator().getEntitymanager();
                try {
                    em.startTransaction();
                    List<DienstErweiterung> erweiterungen = em.getByConditionAsList(DienstErweiterung.class, "dienst_id="+toSqlLiteral(root.getPrimaryKey()), Integer.MAX_VALUE);
                    for (DienstErweiterung erw : erweiterungen) {
                        Replicateable replicateable = Utilities.getReplicateable(em, erw);
                        SyncObject so = new SyncObject(getClass().getName(), erw.getClass().getName(), erw.getId(), replicateable.getServerVersion(), replicateable.getLocalVersion());
                        sroot.addSubObject(so);
                    }
                    
                    em.closeTransaction();
                } catch (PersistenceException ex) {
                    try {
                        em.rollbackTransaction();
                    } catch (PersistenceException ex1) {
                        throw new ReplicationException("Unable to rollback.");
                    }
                    throw new ReplicationException("Unable to get SyncRootObjects.", ex);
                    
                }
            }
            if(clazz.equals(Geraet.class)) {
                EntityManager em = getReplicator().getEntitymanager();
                try {
                    em.startTransaction();
                    List<GeraeteErweiterung> erweiterungen = em.getByConditionAsList(GeraeteErweiterung.class, "geraet_id="+toSqlLiteral(root.getPrimaryKey()), Integer.MAX_VALUE);
                    for (GeraeteErweiterung erw : erweiterungen) {
                        Replicateable replicateable = Utilities.getReplicateable(em, erw);
                        SyncObject so = new SyncObject(getClass().getName(), erw.getClass().getName(), erw.getId(), replicateable.getServerVersion(), replicateable.getLocalVersion());
                        sroot.addSubObject(so);
                    }
                    
                    em.closeTransaction();
                } catch (PersistenceException ex) {
                    try {
                        em.rollbackTransaction();
                    } catch (PersistenceException ex1) {
                        throw new ReplicationException("Unable to rollback.");
                    }
                    throw new ReplicationException("Unable to get SyncRootObjects.", ex);
                    
                }
            }
            if(clazz.equals(Inventur.class)) {
                EntityManager em = getReplicator().getEntitymanager();
                try {
                    em.startTransaction();
                    List<InventurItem> items = em.getByConditionAsList(InventurItem.class, "inventur_id="+toSqlLiteral(root.getPrimaryKey()), Integer.MAX_VALUE);
                    for (InventurItem item : items) {
                        Replicateable replicateable = Utilities.getReplicateable(em, item);
                        SyncObject so = new SyncObject(getClass().getName(), item.getClass().getName(), item.getId(), replicateable.getServerVersion(), replicateable.getLocalVersion());
                        sroot.addSubObject(so);
                    }
                    
                    em.closeTransaction();
                } catch (PersistenceException ex) {
                    try {
                        em.rollbackTransaction();
                    } catch (PersistenceException ex1) {
                        throw new ReplicationException("Unable to rollback.");
                    }
                    throw new ReplicationException("Unable to get SyncRootObjects.", ex);
                    
                }
            }
        }
        return sroot;
    }
    
    /**
     * Quotes a value for the condition strings by doubling embedded single quotes, so ab'c becomes
     * 'ab''c'. Null goes through String.valueOf(Object) and becomes the text null.
     */
    private static String toSqlLiteral(Object value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Expects the String form produced by serializeDataObject. Any other type fails the cast with
     * an unwrapped ClassCastException, while an IOException is rethrown as a ReplicationException.
     */
    public Object rebuildDataObject(Object object) throws ReplicationException {
        XMLSerializer serializer = getSerializer();
        Object deserializedObject = null;
        try {
            deserializedObject = serializer.rebuild((String) object);
        } catch (IOException e) {
            throw new ReplicationException("Unable to deserialize object.", e);
        }
        return deserializedObject;
    }

    /**
     * Builds a new serializer on every call with the same converter registrations. Serializing and
     * rebuilding therefore use identical rules for GUID, Mitglied, Operator and the other
     * registered types, and a change here affects both directions at once.
     */
    private XMLSerializer getSerializer() {
        XMLSerializer serializer = new XMLSerializer(true);
        serializer.registerConverter(GUID.class, new GUIDConverter());
        serializer.registerConverter(Mitglied.class, new MitgliedConverter());
        serializer.registerConverter(MitgliedsErweiterung.class, new MitgliedsErweiterungConverter());
        serializer.registerConverter(AbstractValidateableObject.class, new ValidateableObjectConverter());
        serializer.registerConverter(AbstractNamedObject.class, new NamedObjectConverter());
        serializer.registerConverter(BeitragsArt.class, new BeitragsArtConverter());
        serializer.registerConverter(Operator.class, new OperatorConverter());
        serializer.registerConverter(Lehrgang.class, new LehrgangsConverter());
        serializer.registerConverter(Dienstgrad.class, new DienstgradConverter());
        serializer.registerConverter(Geraet.class, new GeraetConverter());
        return serializer;
    }

    public Object serializeDataObject(Object object) throws ReplicationException {
        XMLSerializer serializer = getSerializer();
        Object serializedObject = null;
        try {
            serializedObject = serializer.serialize(object);
        } catch (IOException e) {
            throw new ReplicationException("Unable to serialize object.", e);
        }
        return serializedObject;
    }

    /**
     * Loads the entity by class name and the single primary-key value carried by the SyncObject,
     * matching the first-key convention of getSyncRootObjects. Because the catch covers Exception,
     * an unknown class name also triggers a rollback and is reported as a ReplicationException.
     */
    public Object getDataObject(SyncObject object) throws ReplicationException {
        Object data = null;
        EntityManager em = getReplicator().getEntitymanager();
        try {
            em.startTransaction();
            data = em.getByPrimaryKey(Class.forName(object.getClassName()), Integer.MAX_VALUE, new Object[]{object.getPrimaryKey()});
            em.closeTransaction();
        } catch (Exception ex) {
            try {
                em.rollbackTransaction();
            } catch (PersistenceException ex1) {
                throw new ReplicationException("Unable to rollback.");
            }
            throw new ReplicationException("Unable to get SyncRootObjects.", ex);
            
        }
        
        return data;
    }
    

}
