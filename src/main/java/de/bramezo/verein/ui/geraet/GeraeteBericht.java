/*
 * Builds an HTML device report from the template /config/statistik/GeraeteBericht.html handled by
 * BaseStatistik. The constructor calls init, which loads all devices whose "ausmusterung" is null,
 * loads their extensions and sorts them, and then calls save and show. getKeywordSubstitution
 * answers template keywords from that list. The device table gives each device one row per
 * inspection type, or a single row with empty inspection cells. Date cells carry a
 * sorttable_customkey in yyyyMMdd form padded with "000000", so the keys order chronologically as
 * text.
 */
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
import de.bramezo.verein.rcp.service.persistence.GeraetDAO;
import de.bramezo.verein.ui.statistik.BaseStatistik;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class GeraeteBericht extends BaseStatistik
   {
   private static final Log LOG = Log.getLogger(GeraeteBericht.class);
   /**
    * Filled by init; it stays null if the query fails.
    */
   private List<Geraet> geraete;
   
   public GeraeteBericht()
      {
      super("/config/statistik/GeraeteBericht.html");
      // Must run before save, because substitutions read the device list.
      init();
      try
         {
         // Failures from save or show are only logged; no dialog tells the user.
         save();
         show();
         }
      catch (Exception e)
         {
         LOG.error("", e);
         }
      }

   @Override
   protected void init()
      {
      EntityManager em = EntityManager.getDefaultEntityManager();
      try
         {
         em.startTransaction();
         ComplexCondition cquery = new ComplexCondition(em, Geraet.class);
         cquery.setDepth(Integer.MAX_VALUE);
         ConditionGroup conditions = new ConditionGroup();
         Condition con = new Condition(null, "ausmusterung", Operator.IS_NULL, "");
         conditions.addCondition(con);
         cquery.setConditions(conditions);
         geraete = em.getByComplexCondition(cquery);
         GeraetDAO dao = GeraetDAO.getInstance();
         for (int i=0; i<geraete.size(); i++)
            dao.loadErweiterungen(geraete.get(i));
         // Uses Geraet's natural ordering, so the rows follow whatever compareTo defines.
         Collections.sort(geraete);
         em.closeTransaction();
         }
      catch (Exception e)
         {
         LOG.error("", e);
         try
            {
            em.rollbackTransaction();
            }
         catch (PersistenceException e1)
            {
            LOG.error("", e1);
            }
         }
      }

   @Override
   protected String getKeywordSubstitution(String keyword) throws Exception
      {
      String string = null;
      // Keywords match case-insensitively: "anzahl_geraete" and "ANZAHL_GERAETE" both give the
      // device count.
      if (keyword.toUpperCase().equals("ANZAHL_GERAETE"))
         string = "" + geraete.size();
      else if (keyword.toUpperCase().equals("GERAETE"))
         {
         string = "";
         DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
         // Used only for sort keys. Because yyyyMMdd compares as text in date order, 3 March 2015
         // becomes "20150303".
         DateFormat sortDF = new SimpleDateFormat("yyyyMMdd");
         for (int i=0; i<geraete.size(); i++)
            {
            Geraet geraet = geraete.get(i);
            List<PruefungsTyp> probetypes = geraet.getPruefungsTypen().getValue();
            if (probetypes != null && probetypes.size() > 0)
               {
               for (int j=0; j<probetypes.size(); j++)
                  {
                  string+="<tr><td>";
                  PruefungsTyp probetype = probetypes.get(j);
                  PruefungsErweiterung perw = geraet.getErweiterung(PruefungsErweiterung.class);
                  // Either value may be null when no inspection is recorded or none is scheduled;
                  // the matching cell is then left empty.
                  Pruefung lastProbe = perw.getLastProbe(probetype);
                  Date nextProbe = perw.getNextProbe(probetype);
                  
                  String sortkey = "";
                  if (geraet.getBeschaffung().isNotNull())
                     {
                     sortkey = sortDF.format(geraet.getBeschaffung().getValue());
                     }
                  string+=geraet.getInventarnummer().getValue();
                  string+="</td><td>";
                  string+=geraet.getTyp().getValue();
                  string+="</td><td>";
                  string+=geraet.getBezeichnung().getValue();
                  string+="</td><td sorttable_customkey=\"";
                  string+=sortkey;
                  // A present date yields a key like "20150303000000". A missing date yields just
                  // "000000", which sorts before every real date.
                  string+="000000\">";
                  if (geraet.getBeschaffung().isNotNull())
                     string+=df.format(geraet.getBeschaffung().getValue());
                  string+="</td><td>";
                  string+=probetype.getName().getValue();
                  String sortkey1 = "";
                  if (lastProbe != null && lastProbe.getTermin().isNotNull())
                     {
                     sortkey1 = sortDF.format(lastProbe.getTermin().getValue());
                     }
                  string+="</td><td sorttable_customkey=\"";
                  string+=sortkey1;
                  string+="000000\">";
                  if (lastProbe != null && lastProbe.getTermin().isNotNull())
                     string+=df.format(lastProbe.getTermin().getValue());
                  // Reset so that a missing next date does not reuse the last-inspection key
                  // written above.
                  sortkey1 = "";
                  if (nextProbe != null)
                     {
                     sortkey1 = sortDF.format(nextProbe);
                     }
                  string+="</td><td sorttable_customkey=\"";
                  string+=sortkey1;
                  string+="000000\">";
                  if (nextProbe != null)
                     string+=df.format(nextProbe);
                  string+="</td><td>";
                  if (geraet.getAblageort().isNotNull())
                     string+=geraet.getAblageort().getValue();
                  string+="</td><td>";
                  if (geraet.getMenge().isNotNull())
                     string+=geraet.getMenge().getValue();
                  string+="</td></tr>\n";
                  }
               }
            else
               {
               // A device without inspection types still gets one row, so every device appears in
               // the table at least once.
               String sortkey = "";
               if (geraet.getBeschaffung().isNotNull())
                  {
                  sortkey = sortDF.format(geraet.getBeschaffung().getValue());
                  }
               string+="<tr><td>";
               string+=geraet.getInventarnummer().getValue();
               string+="</td><td>";
               string+=geraet.getTyp().getValue();
               string+="</td><td>";
               string+=geraet.getBezeichnung().getValue();
               string+="</td><td sorttable_customkey=\"";
               string+=sortkey;
               string+="000000\">";
               if (geraet.getBeschaffung().isNotNull())
                  string+=df.format(geraet.getBeschaffung().getValue());
               // These lines close the acquisition cell and leave three empty cells for type, last
               // and next inspection. This keeps the nine-column layout of the typed rows, but
               // those cells carry no sort key.
               string+="</td><td>";
               string+="</td><td>";
               string+="</td><td>";
               string+="</td><td>";
               if (geraet.getAblageort().isNotNull())
                  string+=geraet.getAblageort().getValue();
               string+="</td><td>";
               if (geraet.getMenge().isNotNull())
                  string+=geraet.getMenge().getValue();
               string+="</td></tr>\n";
               }
            }
         }
      // A second keyword that yields the same count as ANZAHL_GERAETE.
      if (keyword.toUpperCase().equals("GERAETEZAHL"))
         string=""+geraete.size();
      // Keywords not handled here fall through to BaseStatistik.
      if (string == null)
         string = super.getKeywordSubstitution(keyword);
      return string;
      }
   }
