/*
 * Imports devices from semicolon-separated lines, all within one transaction. Reading stops at end
 * of input or at the first empty line. Lines starting with ";;;" are skipped. Every other line is
 * consumed field by field by the private getters, each of which cuts one token off the front of
 * the shared line field. Each Geraet is stored and validated as it is read. Any exception rolls
 * back the transaction and shows an error dialog asking the user to check field order.
 */
package de.bramezo.verein.ui.geraet;

import de.bramezo.log.Log;
import de.bramezo.opa.ComplexCondition;
import de.bramezo.opa.Condition;
import de.bramezo.opa.ConditionGroup;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.Operator;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.validation.ValidationUtilities;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.objects.Gruppe;
import de.bramezo.verein.objects.Status;
import de.bramezo.verein.rcp.service.persistence.GeraetDAO;

import java.io.BufferedReader;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

public class GeraeteImport
   {
   private static final Log LOG = Log.getLogger(GeraeteImport.class);
   /**
    * Holds the unconsumed rest of the current input line. Every getter calls getToken, so the
    * order of the getter calls fixes the column order.
    */
   private String line;    // current line
   private List<Status> stati;
   private List<Gruppe> gruppen;
   private boolean alle=false;
   
   public GeraeteImport(BufferedReader in)
      {
      EntityManager em = EntityManager.getDefaultEntityManager();
      try
         {
         em.startTransaction();
         stati = em.getByConditionAsList(Status.class, "");
         gruppen = em.getByConditionAsList(Gruppe.class, "");
         line = in.readLine();
         // An empty line ends the import even if more lines follow it.
         while (line != null && line.length() > 0)
            {
            line.trim();
            Geraet g = new Geraet();
            // A line whose first three fields are empty is skipped. The next line is trimmed
            // before the loop condition checks it.
            if (line.startsWith(";;;"))
               {
               line = in.readLine();
               if (line != null)
                  line = line.trim();
               continue;
               }
            // Extensions are loaded before the fields are set, matching how the other device code
            // prepares a Geraet.
            GeraetDAO.getInstance().loadErweiterungen(g);
            // There are eighteen columns in fixed order: Typ, Bezeichnung, Seriennummer,
            // Inventarnummer, Hersteller, Herstellungsdatum, Lieferant, Menge, Beschaffung,
            // Ablageort, Ausmusterung, Groesse, Kommentar, Lebensdauer, Monatlich, Preis,
            // Ausgabedatum and Mitgliedsnummer.
            g.getTyp().setValue(getToken().trim());
            g.getBezeichnung().setValue(getToken().trim());
            g.getSeriennummer().setValue(getToken().trim());
            g.getInventarnummer().setValue(getToken().trim());
            g.getHersteller().setValue(getToken().trim());
            g.getHerstellungsdatum().setValue(getDate());
            g.getLieferant().setValue(getToken().trim());
            g.getMenge().setValue(getToken().trim());
            g.getBeschaffung().setValue(getDate());
            g.getAblageort().setValue(getToken().trim());
            g.getAusmusterung().setValue(getDate());
            g.getGroesse().setValue(getToken().trim());
            g.getKommentar().setValue(getToken().trim());
            g.getLebensdauer().setValue(getInt());
            g.getMonatlich().setValue(getDouble());
            g.getPreis().setValue(getDouble());
            g.getAusgabedatum().setValue(getDate());
            g.getMitglied().setValue(getMitglied(em));
            
            // The next line is read before storing; if store or validation throws, the whole
            // import is rolled back.
            line = in.readLine();
            em.store(g, Integer.MAX_VALUE);
            ValidationUtilities.applyValidateableObjects(g);
            LOG.log("Imported " + g.getTyp().getValue() + ", " + g.getBezeichnung().getValue());
            }
         em.closeTransaction();
         }
      catch (Exception ex)
         {
         try
            {
            em.rollbackTransaction();
            }
         catch (PersistenceException e)
            {
            LOG.error("", e);
            }
         LOG.warn("", ex);
         JOptionPane.showMessageDialog(Workbench.getActiveWindow(), "<html>Fehler beim Import. <br>Bitte prüfen Sie die Reihenfolge der Felder<br>und die Werte für Status, Gruppe und BeitragsArt", "Import Fehler", JOptionPane.ERROR_MESSAGE);
         }
      }
   
   /**
    * Finds the member whose "mitgliedsnummer" equals the token and returns the first match. An
    * empty token or no match gives null.
    */
   private Mitglied getMitglied(EntityManager em) throws ParseException, PersistenceException
      {
      String token = getToken().trim();
      if (token.length() > 0)
         {
         ComplexCondition query = new ComplexCondition(em, Mitglied.class);
         ConditionGroup conditions = new ConditionGroup();
         Condition con = new Condition(null, "mitgliedsnummer", Operator.EQUALS, token);
         conditions.addCondition(con);
         query.setConditions(conditions);
         List<Mitglied> mitglieder = em.getByComplexCondition(query);
         if (mitglieder.size() > 0)
            return mitglieder.get(0);
         }
      return null;
      }
   
   /**
    * Parses with the default locale's default date style. An empty field gives null, but an
    * unparseable date throws and aborts the entire import.
    */
   private Date getDate() throws ParseException
      {
      String token = getToken().trim();
      if (token.length() > 0)
         {
         DateFormat df = DateFormat.getDateInstance();
         return df.parse(token);
         }
      return null;
      }

   /**
    * Uses the default locale's number format; in a German locale "12,50" becomes 12.5. An empty or
    * unparseable field gives 0 instead of aborting.
    */
   private double getDouble()
      {
      try
         {
         NumberFormat nf = NumberFormat.getNumberInstance();
         Number num = nf.parse(getToken().trim());
         return num.doubleValue();
         }
      catch (Exception e)
         {
         // ignore
         return 0;
         }
      }
   
   /**
    * An empty or non-numeric field becomes 0, so a missing Lebensdauer is stored as 0, not null.
    */
   private int getInt()
      {
      try
         {
         return Integer.parseInt(getToken().trim());
         }
      catch (Exception e)
         {
         // ignore
         return 0;
         }
      }
   
   /**
    * Cuts the text before the first ';'. For "\"Pumpe\";Hose" it returns "Pumpe" and leaves
    * "Hose". A leading ';' yields an empty field. When no ';' remains, the whole rest is returned
    * and line stays unchanged, so further calls return it again.
    */
   private String getToken()
      {
      int pos = line.indexOf(";");
      String res = "";
      if (pos > 0)
         res = line.substring(0, pos);
      else if (pos < 0)
         res = line;
      line = line.substring(pos+1);
      // Surrounding quotes are removed only after splitting, so a ';' inside quotes still splits
      // the field.
      if (res.length() >= 2 && res.charAt(0) == '"' && res.endsWith("\""))
         res = res.substring(1, res.length()-1);
      return res;
      }
   }
