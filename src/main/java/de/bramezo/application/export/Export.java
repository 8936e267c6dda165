/*
 * Builds a CSV export from a SQL query. The FROM and WHERE parts of that query come from XML
 * export definitions contributed by plugins, and a further filter comes from a tree of AND, OR and
 * field conditions. loadDefinition parses the matching definitions once and fills the transient
 * state: the offered fields, the query fragments, the permissions and the display name. The
 * getters that need this state call loadDefinition first, and setDefinitionID resets and reloads
 * it. export then sorts the fields, runs select in that same field order, and writes one quoted,
 * semicolon-separated row per result row.
 */
package de.bramezo.application.export;

import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.trizia.Document;
import de.bramezo.trizia.Element;
import de.bramezo.trizia.Extension;
import de.bramezo.trizia.ExtensionManager;
import de.bramezo.trizia.ExtensionPoint;
import de.bramezo.trizia.Trizia;
import de.bramezo.util.AbstractNamedObject;
import de.bramezo.util.GUID;
import de.bramezo.util.Localizer;
import de.bramezo.util.Time;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.HasVName;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidateableObjectContainer;
import de.bramezo.validation.objects.VList;
import de.bramezo.validation.objects.VString;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An export is bound to an export definition ID from the "de.bramezo.application.exportDefinition"
 * extension point. The chosen fields, name and top-level condition are stored. The transient
 * members are rebuilt from the definition XML by loadDefinition.
 */
public class Export extends AbstractValidateableObjectContainer
{
	private static final Log LOG = Log.getLogger(Export.class);
	private GUID id = new GUID();
	/**
	 * The id of the export element to look up in the definition files.
	 */
	private String definitionID;
	/**
	 * The fields the user chose. They are persisted, and loadDefinition fills in their column,
	 * label and type.
	 */
	private VList<Field> fields = new VList<Field>();
	/**
	 * The top-level user filter; select ANDs its SQL onto the definition's own where clause.
	 */
	private AndCondition condition = new AndCondition();

	/**
	 * Every field the definition offers, rebuilt on each load; export writes these instead of the
	 * chosen fields when called with true.
	 */
	private transient List<Field> allFields = new ArrayList<>();
	private transient String definitionName;
	/**
	 * The FROM text, built by joining definition fragments, each prefixed by a space.
	 */
	private transient String from = "";
	private transient String where = "";
	private VString name = new VString();
	/**
	 * Set after the first load attempt, even a failed one; only setDefinitionID clears it.
	 */
	private transient boolean definitionLoaded;
	/**
	 * Definition-level permissions. Each load appends to this list, and only setDefinitionID
	 * empties it.
	 */
	private transient List<String> permissions = new ArrayList<>();

	/**
	 * Stores the definition ID without loading it; the definition is read lazily on first use.
	 */
	public Export(String defID)
	{
		this.definitionID = defID;
	}

	public Export()
	{
	}

	/**
	 * Adds the chosen field list to the containers the validation collector walks.
	 */
	@Override
	public List<ValidateableObjectContainer> getValidateableObjectContainersForCollector(boolean recursive)
	{
		List<ValidateableObjectContainer> list = super.getValidateableObjectContainersForCollector(recursive);
		list.add(fields);
		return list;
	}

	/**
	 * Hands name and fields to the collector so both take part in validation.
	 */
	@Override
	public List<ValidateableObject<?>> getValidateableObjectsForCollector()
	{
		List<ValidateableObject<?>> list = super.getValidateableObjectsForCollector();
		list.add(name);
		list.add(fields);
		return list;
	}

	/**
	 * Writes the export to a temporary CSV file that is deleted on JVM exit, and returns that
	 * file. The whole read runs inside a transaction, and any exception rolls it back and is
	 * rethrown.
	 */
	public File export(boolean allFields) throws Exception
	{
		loadDefinition();
		File file = File.createTempFile("export", ".csv");
		file.deleteOnExit();
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			Statement stm = em.getConnection().createStatement();

			// A copy of the chosen fields is used, so sorting below never reorders the stored
			// selection.
			List<Field> fields = new ArrayList<>(this.fields.getValue());
			if (allFields == true)
			{
				// getAllFields returns the live transient list, so in this case sort reorders
				// allFields itself.
				fields = getAllFields();
			}
			sort(fields);

			// select emits its columns in the same order as fields, which is why column i + 1 is
			// read for field i below.
			ResultSet result = select(stm, fields);
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
			// Overwrite original headers with translated ones
			result.getMetaData();
			// The header row holds each localized field name in double quotes, separated by
			// semicolons and ending in CRLF.
			for (int i = 0; i < fields.size(); i++)
			{
				if (i > 0)
				{
					out.write(";".getBytes());
				}
				out.write(("\"" + fields.get(i).getName() + "\"").getBytes());
			}
			out.write("\r\n".getBytes());
			while (result.next())
			{
				for (int i = 0; i < fields.size(); i++)
				{
					if (i > 0)
					{
						out.write(";".getBytes());
					}
					// Dates use the default-locale date-only format, so the time of day is
					// dropped; SQL NULL becomes an empty quoted cell.
					if (fields.get(i).getType().equals(Date.class))
					{
						Timestamp ts = result.getTimestamp(i + 1);
						if (ts != null)
						{
							DateFormat df = DateFormat.getDateInstance();
							out.write(("\"" + df.format(ts) + "\"").getBytes());
						}
						else
						{
							out.write(("\"\"").getBytes());
						}
					}
					else if (fields.get(i).getType().equals(Time.class))
					{
						// Time columns are read as a Double and rendered through Time.
						Double ts = (Double) result.getObject((i + 1));
						if (ts != null)
						{
							Time t = new Time(ts);
							out.write(("\"" + t.toString() + "\"").getBytes());
						}
						else
						{
							out.write(("\"\"").getBytes());
						}
					}
					else if (HasVName.class.isAssignableFrom(fields.get(i).getType()))
					{
						// Referenced entities are stored by GUID string. The entity is loaded to
						// print its name, with quotes doubled as CSV requires, so Say "Hi" is
						// written as "Say ""Hi""".
						String pk = result.getString(i + 1);
						if (pk != null)
						{
							HasVName named = (HasVName) em.getByPrimaryKey(fields.get(i).getType(), GUID.fromString(pk));
							String str = named.getName().getValue();
							if (str == null)
							{
								str = "";
							}
							str = str.replace("\"", "\"\"");
							out.write(("\"" + str + "\"").getBytes());
						}
						else
						{
							out.write(("\"\"").getBytes());
						}
					}
					else if (AbstractNamedObject.class.isAssignableFrom(fields.get(i).getType()))
					{
						// getInt returns 0 for SQL NULL, so a missing key is looked up as ID 0. A
						// null object or a null name gives an empty cell.
						int pk = result.getInt(i + 1);
						AbstractNamedObject ano = AbstractNamedObject.getById(fields.get(i).getType(), pk);
						String str = null;
						if (ano != null)
						{
							str = ano.getName();
						}
						if (str == null)
						{
							str = "";
						}
						str = str.replace("\"", "\"\"");
						out.write(("\"" + str + "\"").getBytes());
					}
					else
					{
						// Any other type is written as its string value, with null as empty and
						// quotes doubled.
						String str = result.getString(i + 1);
						if (str == null)
						{
							str = "";
						}
						str = str.replace("\"", "\"\"");
						out.write(("\"" + str + "\"").getBytes());
					}
				}
				out.write("\r\n".getBytes());
			}
			result.close();
			stm.close();
			out.close();
			em.closeTransaction();
		}
		catch (Exception ex)
		{
			em.rollbackTransaction();
			throw ex;
		}
		return file;
	}

	/**
	 * Sorts by Field's natural order, then pulls the listed fields to the front in the fixed order
	 * below. For example, sorted [A, B, NACHNAME, VORNAME] first becomes [VORNAME, A, B, NACHNAME]
	 * and then [VORNAME, NACHNAME, A, B]. Only the first field with each ID is moved, and IDs that
	 * are absent take no slot.
	 */
	public void sort(List<Field> fields)
	{
		Collections.sort(fields);

		int orderIndex = 0;
		String[] orderedFieldIDs = new String[] { "ANREDE", "VORNAME", "NACHNAME", "STRASSE", "PLZ", "ORT" };
		for (int x = 0; x < orderedFieldIDs.length; x++)
		{
			String oid = orderedFieldIDs[x];
			for (int i = 0; i < fields.size(); i++)
			{
				Field f = fields.get(i);
				if (f.getDefinitionID().equals(oid))
				{
					fields.remove(i);
					fields.add(orderIndex++, f);
					break;
				}
			}
		}
	}

	/**
	 * Runs only once per definition ID. It looks in every file named by an exportDefinition
	 * element of every extension for an export element whose id equals definitionID, and it merges
	 * all matches. Any exception, such as an unreadable file or an unknown type class, is logged
	 * and ends the scan, but the load still counts as done.
	 */
	private void loadDefinition()
	{
		if (definitionLoaded == false)
		{
			ExtensionPoint extPoint = ExtensionManager.getExtensionPoint("de.bramezo.application.exportDefinition");
			List<Extension> extensions = extPoint.getExtensions();
			from = "";
			where = "";
			allFields = new ArrayList<>();
			List<Definition> definitions = new ArrayList<>();
			try
			{
				for (int i = 0; i < extensions.size(); i++)
				{
					Extension ext = extensions.get(i);
					List<Element> elements = ext.getXml().selectElements("exportDefinition");
					for (int x = 0; x < elements.size(); x++)
					{
						Element el = elements.get(x);
						String file = el.getAttribute("file");

						URL url = ext.getPlugin().getResource(file);
						Document doc = Trizia.read(url);
						Element def = doc.selectSingleElement("export[@id=\"" + definitionID + "\"]");
						if (def != null)
						{
							Definition d = new Definition();
							d.def = def;
							d.ext = ext;
							definitions.add(d);
						}
					}
				}
				// Definitions with a namekey sort first, so fragments from named definitions lead
				// the FROM and WHERE texts.
				Collections.sort(definitions);
				for (int i = 0; i < definitions.size(); i++)
				{
					Element def = definitions.get(i).def;
					Extension ext = definitions.get(i).ext;
					Localizer loc = Localizer.getInstance("localization/" + ext.getPlugin().getId());

					// A later named definition overwrites the name, so the last named one in
					// sorted order wins.
					if (def.hasAttribute("namekey") == true)
					{
						definitionName = loc.getString(def.getAttribute("namekey"));
					}

					// permissions
					String perms = def.getAttribute("permissions");
					if (perms != null)
					{
						// Permission lists are split on commas without trimming, so "a, b" yields
						// "a" and " b".
						String[] ps = perms.split(",");
						permissions.addAll(Arrays.asList(ps));
					}

					// From
					String tmp = def.getAttribute("from");
					// Fragments are joined with a space only. "PERSON" followed by "JOIN ADR ON
					// ..." gives " PERSON JOIN ADR ON ...", so each later fragment must carry its
					// own join syntax. A fragment without from adds nothing.
					if (tmp != null)
					{
						from += " " + tmp;
					}

					// Where
					tmp = def.getAttribute("where");
					// Where fragments are joined with AND: "A=1" followed by "B=2" gives "A=1 AND
					// B=2".
					if (tmp != null)
					{
						if (where.length() > 0)
						{
							where += " AND ";
						}
						where += tmp;
					}

					List<Element> fieldDefs = def.getChildsByName("field");
					for (Element fdef : fieldDefs)
					{
						String id = fdef.getAttribute("id");
						// Reusing a chosen field keeps the user's selection tied to the definition
						// and refreshes its column, label and type. That same object then sits in
						// both fields and allFields.
						Field f = getField(id);
						if (f == null)
						{
							f = new Field();
							f.setDefinitionID(id);
						}
						allFields.add(f);
						f.setColumn(fdef.getAttribute("column"));
						f.setName(loc.getString(fdef.getAttribute("namekey")));
						if (fdef.hasAttribute("type"))
						{
							// The type attribute must be a fully qualified class name. It decides
							// how export formats the column and how FieldCondition quotes values.
							f.setType(Class.forName(fdef.getAttribute("type")));
						}
						else
						{
							f.setType(String.class);
						}
						tmp = fdef.getAttribute("permissions");
						if (tmp != null)
						{
							String[] ps = tmp.split(",");
							f.setPermissions(Arrays.asList(ps));
						}
					}
				}
			}
			catch (Exception e)
			{
				LOG.error("", e);
			}
			definitionLoaded = true;
		}
	}

	/**
	 * Pairs a matching export element with the extension that supplied it, so that the extension's
	 * localizer can be found. compareTo compares the strings "true" and "false" in reverse order.
	 * For a named a and an unnamed b, "false".compareTo("true") is negative, so named definitions
	 * sort first, and Collections.sort keeps ties in scan order.
	 */
	class Definition implements Comparable<Definition>
	{
		public Element def;
		public Extension ext;

		@Override
		public int compareTo(Definition d)
		{
			String s1 = def.hasAttribute("namekey") + "";
			String s2 = d.def.hasAttribute("namekey") + "";
			return s2.compareTo(s1);
		}
	}

	/**
	 * Returns the first chosen field whose definition ID equals id, or null if there is none; it
	 * searches only the persisted selection, not allFields.
	 */
	private Field getField(String id)
	{
		Field field = null;
		for (int i = 0; i < fields.size(); i++)
		{
			Field f = fields.get(i);
			if (f.getDefinitionID().equals(id))
			{
				field = f;
				break;
			}
		}
		return field;
	}

	/**
	 * Builds SELECT DISTINCT over the given columns in list order, so duplicate rows collapse into
	 * one. WHERE is added only if the definition's where text or the user condition has content,
	 * and when both do they are joined with AND. For example, "A=1" plus one child gives "WHERE
	 * A=1 AND  (...) ". The SQL is logged at debug level before it runs.
	 */
	public ResultSet select(Statement stm, List<Field> fields) throws SQLException
	{
		String sql = "SELECT DISTINCT ";
		for (int i = 0; i < fields.size(); i++)
		{
			if (i > 0)
			{
				sql += ", ";
			}
			sql += fields.get(i).getColumn();
		}
		sql += " FROM " + from;
		if (where.length() > 0 || condition.getConditions().size() > 0)
		{
			sql += " WHERE ";
		}
		if (where.length() > 0)
		{
			sql += where;
		}
		if (condition.getConditions().size() > 0)
		{
			String conditions = "";
			if (where.length() > 0)
			{
				conditions += " AND ";
			}
			conditions += condition.getSQL();
			sql += conditions;
		}

		LOG.debug("Export: " + getName().getValue() + ": " + sql);
		return stm.executeQuery(sql);
	}

	public void addField(Field f)
	{
		fields.add(f);
	}

	public VString getName()
	{
		return name;
	}

	/**
	 * Maps each localized display name to its definition ID for every export element that has a
	 * namekey. Unnamed elements are left out, and a repeated name keeps the last ID put. A file
	 * that fails to load is logged at debug level and skipped, whereas loadDefinition stops at its
	 * first error.
	 */
	public static Map<String, String> getExportDefinitions()
	{
		Map<String, String> defs = new HashMap<>();
		ExtensionPoint extPoint = ExtensionManager.getExtensionPoint("de.bramezo.application.exportDefinition");
		List<Extension> extensions = extPoint.getExtensions();
		for (int i = 0; i < extensions.size(); i++)
		{
			Extension ext = extensions.get(i);
			List<Element> elements = ext.getXml().selectElements("exportDefinition");
			for (int x = 0; x < elements.size(); x++)
			{
				Element el = elements.get(x);
				String file = el.getAttribute("file");

				URL url = ext.getPlugin().getResource(file);
				try
				{
					Document doc = Trizia.read(url);
					List<Element> defList = doc.getDocumentElement().getChildsByName("export");
					for (Element def : defList)
					{
						String id = def.getAttribute("id");
						if (def.hasAttribute("namekey"))
						{
							Localizer loc = Localizer.getInstance("localization/" + ext.getPlugin().getId());
							String name = loc.getString(def.getAttribute("namekey"));
							defs.put(name, id);
						}
					}
				}
				catch (Exception ex)
				{
					LOG.debug("", ex);
				}
			}
		}
		return defs;
	}

	public String getDefinitionID()
	{
		return definitionID;
	}

	public String getDefinitionName()
	{
		loadDefinition();
		return definitionName;
	}

	/**
	 * Switching definitions drops the chosen fields and the permissions, since they belong to the
	 * old definition, and reloads at once.
	 */
	public void setDefinitionID(String definitionID)
	{
		this.definitionID = definitionID;
		fields.clear();
		permissions.clear();
		definitionLoaded = false;
		loadDefinition();
	}

	/**
	 * Returns the live list rather than a copy.
	 */
	public List<Field> getAllFields()
	{
		loadDefinition();
		return allFields;
	}

	/**
	 * Loads first so that the chosen fields carry their current column, label and type.
	 */
	public VList<Field> getFields()
	{
		loadDefinition();
		return fields;
	}

	public AndCondition getCondition()
	{
		return condition;
	}

	public void setCondition(AndCondition con)
	{
		condition = con;
	}

	/**
	 * Combines the definition's permissions with those of the chosen fields only, not of every
	 * offered field. Duplicates are kept, and a new list is returned on each call.
	 */
	public List<String> getRequiredPermissions()
	{
		loadDefinition();
		List<String> perms = new ArrayList<>(permissions);
		for (int i = 0; i < fields.size(); i++)
		{
			Field f = fields.get(i);
			if (f.getPermissions() != null)
			{
				perms.addAll(f.getPermissions());
			}
		}
		return perms;
	}
}
