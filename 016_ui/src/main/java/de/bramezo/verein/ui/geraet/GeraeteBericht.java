package de.bramezo.verein.ui.geraet;

import de.bramezo.log.Log;
import de.bramezo.opa.ComplexCondition;
import de.bramezo.opa.Condition;
import de.bramezo.opa.ConditionGroup;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.Operator;
import de.bramezo.opa.PersistenceException;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.geraet.Pruefung;
import de.bramezo.verein.geraet.PruefungsErweiterung;
import de.bramezo.verein.geraet.PruefungsTyp;
import de.bramezo.verein.persistence.GeraetDAO;
import de.bramezo.verein.ui.statistik.BaseStatistik;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Report of all devices without an ausmusterung value, rendered into an HTML template by keyword
 * substitution. Each device gives one table row per inspection type, or a single row if it has
 * none.
 */
public class GeraeteBericht extends BaseStatistik
{
    private static final Log LOG = Log.getLogger(GeraeteBericht.class);
    private List<Geraet> geraete;
    
    /**
     * The data is loaded before save() and show() so that substitutions see the device list.
     * Errors are only logged.
     */
    public GeraeteBericht()
    {
        super("/config/statistik/GeraeteBericht.html");
        init();
        try {
            save();
            show();
        }
        catch (Exception e) {
            LOG.error("", e);
        }
    }

    protected void init()
    {
        EntityManager em = EntityManager.getDefaultEntityManager();
        try {
            em.startTransaction();
            ComplexCondition cquery = new ComplexCondition(em, Geraet.class);
            // No depth limit on resolving references for the loaded devices.
            cquery.setDepth(Integer.MAX_VALUE);
            ConditionGroup conditions = new ConditionGroup();
            // Only devices whose ausmusterung is null are selected.
            Condition con = new Condition(null, "ausmusterung", Operator.IS_NULL, "");
            conditions.addCondition(con);
            cquery.setConditions(conditions);
            geraete = em.getByComplexCondition(cquery);
            GeraetDAO dao = GeraetDAO.getInstance();
            // Erweiterungen are loaded inside the same transaction. getKeywordSubstitution reads
            // the PruefungsErweiterung from them later.
            for(int i = 0; i < geraete.size(); i++)
            {
                dao.loadErweiterungen(geraete.get(i));
            }
            em.closeTransaction();
        }
        catch (Exception e) {
            LOG.error("", e);
            try {
                em.rollbackTransaction();
            }
            catch (PersistenceException e1) {
                LOG.error("", e1);
            }
        }
    }

    /**
     * Keywords match case-insensitively. ANZAHL_GERAETE and GERAETEZAHL both give the device
     * count. Anything that sets no value here goes to the base class.
     */
    protected String getKeywordSubstitution(String keyword) throws Exception
    {
        String string = null;
        if (keyword.toUpperCase().equals("ANZAHL_GERAETE")) {
            string = "" + geraete.size();
        }
        else if (keyword.toUpperCase().equals("GERAETE")) {
            string = "";
            // Short date style in the default locale.
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
            // Every row has seven cells: Inventarnummer, Typ, Bezeichnung, Beschaffung, inspection
            // type, last inspection and next inspection.
            for(int i = 0; i < geraete.size(); i++)
            {
                Geraet geraet = geraete.get(i);
                List<PruefungsTyp> probetypes = geraet.getPruefungsTypen().getValue();
                if (probetypes == null || probetypes.size() == 0) {
                    //Probetypen haben keine Eintraege!
                    string += "<tr><td>";
                    string += geraet.getInventarnummer().getValue();
                    string += "</td><td>";
                    string += geraet.getTyp().getValue();
                    string += "</td><td>";
                    string += geraet.getBezeichnung().getValue();
                    string += "</td><td>";
                    if (geraet.getBeschaffung().isNotNull()) {
                        string += df.format(geraet.getBeschaffung().getValue());
                    }
                    string += "</td><td>";
                    string += "</td><td>";
                    string += "</td><td>";
                    string += "</td></tr>\n";
                    continue;
                }
                for(int j = 0; j < probetypes.size(); j++)
                {
                    string += "<tr><td>";
                    PruefungsTyp probetype = probetypes.get(j);
                    PruefungsErweiterung perw = (PruefungsErweiterung) geraet.getErweiterung(PruefungsErweiterung.class);
                    Pruefung lastProbe = perw.getLastProbe(probetype);
                    Date nextProbe = perw.getNextProbe(probetype);
                    // Device cells are written only on a device's first row. Later rows open with
                    // four empty cells so the inspection columns stay aligned.
                    if (j == 0) {
                        string += geraet.getInventarnummer().getValue();
                        string += "</td><td>";
                        string += geraet.getTyp().getValue();
                        string += "</td><td>";
                        string += geraet.getBezeichnung().getValue();
                        string += "</td><td>";
                        if (geraet.getBeschaffung().isNotNull()) {
                            string += df.format(geraet.getBeschaffung().getValue());
                        }
                    }
                    else {
                        string += "</td><td>";
                        string += "</td><td>";
                        string += "</td><td>";
                    }
                    string += "</td><td>";
                    string += probetype.getName().getValue();
                    string += "</td><td>";
                    // No previous inspection, or one without a date, leaves the cell empty.
                    if (lastProbe != null && lastProbe.getTermin().isNotNull()) {
                        string += df.format(lastProbe.getTermin().getValue());
                    }
                    string += "</td><td>";
                    if (nextProbe != null) {
                        string += df.format(nextProbe);
                    }
                    string += "</td></tr>\n";
                }
            }
        }
        if (keyword.toUpperCase().equals("GERAETEZAHL")) {
            string = "" + geraete.size();
        }
        if (string == null) {
            string = super.getKeywordSubstitution(keyword);
        }
        return string;
    }

    
}
