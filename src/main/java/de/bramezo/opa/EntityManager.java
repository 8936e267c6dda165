package de.bramezo.opa;

import de.bramezo.log.Log;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Stores and loads objects in a database through JDBC. The mapping of a class follows its fields
 * (see ObjectMapper); the mapping files loaded by loadConfiguration list the entity classes and
 * name only what the fields do not tell:
 *
 * <pre>
 * &lt;entitymanager&gt;
 *   &lt;database url="jdbc:h2:./database/db" username="sa" password="" driver="org.h2.Driver"/&gt;
 *   &lt;converter type="de.bramezo.util.Time" class="de.bramezo.application.TimeConverter" sqltype="DOUBLE"/&gt;
 *   &lt;entity class="de.bramezo.authentication.User" table="users"/&gt;
 *   &lt;entity class="de.bramezo.verein.geraet.PruefungsTyp"&gt;&lt;column field="interval" name="pruefungsinterval"/&gt;&lt;/entity&gt;
 *   &lt;entity class="de.bramezo.verein.banking.BeitragsErweiterung"&gt;&lt;owned field="lastschrift"/&gt;&lt;/entity&gt;
 * &lt;/entitymanager&gt;
 * </pre>
 *
 * Each listed class that is not abstract has a table; a query on a class covers the tables of all
 * listed classes assignable to it. The tables and columns are created when the first transaction
 * opens the database.
 * <p>
 * Transactions belong to the thread and nest: the outermost closeTransaction commits, a rollback
 * at any level rolls all back. An operation called without an open transaction runs in its own.
 * <p>
 * Depth: an object is loaded with its own columns and owned parts; its other references and list
 * items are loaded with depth - 1 while the depth is above 0, at depth 0 they are objects that
 * hold only their primary key. Store writes the object's row, its references (by primary key) and
 * its link tables; with a depth above 0 it also stores the owned parts, and the referenced objects
 * that are not in the database yet, with depth - 1.
 */
public class EntityManager
{
	private static final Log LOG = Log.getLogger(EntityManager.class);

	private static EntityManager defaultEntityManager;

	private final String name;

	private String dbUrl;

	private String dbUsername;

	private String dbPassword;

	private final Map<Class<?>, EntityConfiguration> entities = new LinkedHashMap<Class<?>, EntityConfiguration>();

	private final Map<Class<?>, ConverterEntry> converters = new HashMap<Class<?>, ConverterEntry>();

	private final Map<Class<?>, ObjectMapper> mappers = new HashMap<Class<?>, ObjectMapper>();

	private final Map<Class<?>, List<ObjectMapper>> tableMappers = new HashMap<Class<?>, List<ObjectMapper>>();

	private boolean schemaCreated;

	private final ThreadLocal<Transaction> transaction = new ThreadLocal<Transaction>();

	/**
	 * Connections of closed transactions, kept open so the database is not opened anew each time.
	 */
	private final Deque<Connection> idleConnections = new ArrayDeque<Connection>();

	private final List<EntityListener> entityListeners = new CopyOnWriteArrayList<EntityListener>();

	private final List<PersistenceListener> persistenceListeners = new CopyOnWriteArrayList<PersistenceListener>();

	private static class EntityConfiguration
	{
		private String table;

		private final Map<String, String> columns = new HashMap<String, String>();

		private final Set<String> owned = new HashSet<String>();
	}

	static class ConverterEntry
	{
		final AbstractConverter converter;

		final String sqlType;

		ConverterEntry(AbstractConverter converter, String sqlType)
		{
			this.converter = converter;
			this.sqlType = sqlType;
		}
	}

	private static class Transaction
	{
		private final Connection connection;

		private int level;

		/**
		 * The statements of the ResultSets handed out, closed with the transaction.
		 */
		private final List<Statement> statements = new ArrayList<Statement>();

		Transaction(Connection connection)
		{
			this.connection = connection;
		}
	}

	/**
	 * Objects loaded by one call, by class and primary key, so every row is one instance and
	 * back-references end.
	 */
	private static class LoadContext
	{
		private final Connection connection;

		private final Map<String, Object> loaded = new HashMap<String, Object>();

		private final Map<String, Object> keysOnly = new HashMap<String, Object>();

		LoadContext(Connection connection)
		{
			this.connection = connection;
		}
	}

	private interface Work<R>
	{
		R run(Connection con) throws Exception;
	}

	/**
	 * The new instance becomes the default EntityManager.
	 */
	public EntityManager(String name)
	{
		this.name = name;
		defaultEntityManager = this;
	}

	public static EntityManager getDefaultEntityManager()
	{
		return defaultEntityManager;
	}

	/**
	 * Adds the database settings, converters and entities of a mapping file to those loaded
	 * before.
	 */
	public synchronized void loadConfiguration(URL url) throws ConfigurationException
	{
		try
		{
			Document doc = new SAXReader().read(url);
			Element root = doc.getRootElement();
			Element db = root.element("database");
			if(db != null)
			{
				if(db.attributeValue("driver") != null)
				{
					Class.forName(db.attributeValue("driver"));
				}
				if(db.attributeValue("url") != null)
				{
					setDbUrl(db.attributeValue("url"));
				}
				if(db.attributeValue("username") != null)
				{
					setDbUsername(db.attributeValue("username"));
				}
				if(db.attributeValue("password") != null)
				{
					setDbPassword(db.attributeValue("password"));
				}
			}
			for(Element el : root.elements("converter"))
			{
				Class<?> type = Class.forName(el.attributeValue("type"));
				AbstractConverter converter = (AbstractConverter) Class.forName(el.attributeValue("class")).getDeclaredConstructor().newInstance();
				String sqlType = el.attributeValue("sqltype");
				converters.put(type, new ConverterEntry(converter, sqlType == null ? "VARCHAR" : sqlType));
			}
			for(Element el : root.elements("entity"))
			{
				Class<?> c = Class.forName(el.attributeValue("class"));
				EntityConfiguration config = entities.get(c);
				if(config == null)
				{
					config = new EntityConfiguration();
					entities.put(c, config);
				}
				if(el.attributeValue("table") != null)
				{
					config.table = el.attributeValue("table");
				}
				for(Element column : el.elements("column"))
				{
					config.columns.put(column.attributeValue("field"), column.attributeValue("name"));
				}
				for(Element owned : el.elements("owned"))
				{
					config.owned.add(owned.attributeValue("field"));
				}
			}
			mappers.clear();
			tableMappers.clear();
			schemaCreated = false;
			LOG.debug("EntityManager " + name + " loaded " + url);
		}
		catch (DocumentException | ReflectiveOperationException | RuntimeException ex)
		{
			throw new ConfigurationException("Unable to load the mapping " + url, ex);
		}
	}

	public synchronized void setDbUrl(String url)
	{
		dbUrl = url;
		schemaCreated = false;
		closeIdleConnections();
	}

	public synchronized void setDbUsername(String username)
	{
		dbUsername = username;
		closeIdleConnections();
	}

	public void setDbDriver(String driver) throws ClassNotFoundException
	{
		Class.forName(driver);
	}

	/**
	 * @return the password in the form to keep in config/db.properties, which is the password
	 *         itself
	 */
	public synchronized String setDbPassword(String password)
	{
		dbPassword = password;
		closeIdleConnections();
		return password;
	}

	public void addEntityListener(EntityListener listener)
	{
		entityListeners.add(listener);
	}

	public void addPersistenceListener(PersistenceListener listener)
	{
		persistenceListeners.add(listener);
	}

	// ------------------------------------------------------------------ transactions

	public void startTransaction() throws PersistenceException
	{
		Transaction tx = transaction.get();
		if(tx == null)
		{
			try
			{
				Connection con = openConnection();
				tx = new Transaction(con);
				con.setAutoCommit(false);
			}
			catch (SQLException ex)
			{
				throw new PersistenceException("Unable to open the database " + dbUrl, ex);
			}
			transaction.set(tx);
		}
		tx.level++;
	}

	/**
	 * Ends a nesting level; the outermost commits. Does nothing without an open transaction.
	 */
	public void closeTransaction() throws PersistenceException
	{
		Transaction tx = transaction.get();
		if(tx == null)
		{
			return;
		}
		if(tx.level > 1)
		{
			tx.level--;
			return;
		}
		try
		{
			for(PersistenceListener listener : persistenceListeners)
			{
				listener.beforeCommit(this);
			}
		}
		catch (PersistenceException | RuntimeException ex)
		{
			rollbackTransaction();
			throw ex;
		}
		transaction.remove();
		closeStatements(tx);
		try
		{
			tx.connection.commit();
		}
		catch (SQLException ex)
		{
			try
			{
				tx.connection.rollback();
			}
			catch (SQLException ex1)
			{
				LOG.error("Rollback after failed commit failed", ex1);
			}
			releaseConnection(tx.connection);
			throw new PersistenceException("Unable to commit", ex);
		}
		releaseConnection(tx.connection);
	}

	/**
	 * Rolls the whole transaction of this thread back, at any nesting level. Does nothing without
	 * an open transaction.
	 */
	public void rollbackTransaction() throws PersistenceException
	{
		Transaction tx = transaction.get();
		if(tx == null)
		{
			return;
		}
		transaction.remove();
		closeStatements(tx);
		try
		{
			tx.connection.rollback();
		}
		catch (SQLException ex)
		{
			closeQuietly(tx.connection);
			throw new PersistenceException("Unable to roll back", ex);
		}
		finally
		{
			for(PersistenceListener listener : persistenceListeners)
			{
				listener.afterRollback(this);
			}
		}
		releaseConnection(tx.connection);
	}

	/**
	 * The connection of this thread's open transaction.
	 */
	public Connection getConnection() throws PersistenceException
	{
		Transaction tx = transaction.get();
		if(tx == null)
		{
			throw new PersistenceException("No transaction open");
		}
		return tx.connection;
	}

	private Connection openConnection() throws SQLException
	{
		synchronized (this)
		{
			Connection con = idleConnections.poll();
			if(con == null)
			{
				con = DriverManager.getConnection(dbUrl, dbUsername, dbPassword);
			}
			if(!schemaCreated)
			{
				createSchema(con);
				schemaCreated = true;
			}
			return con;
		}
	}

	private synchronized void releaseConnection(Connection con)
	{
		idleConnections.push(con);
	}

	private synchronized void closeIdleConnections()
	{
		while(!idleConnections.isEmpty())
		{
			closeQuietly(idleConnections.pop());
		}
	}

	private static void closeQuietly(Connection con)
	{
		try
		{
			con.close();
		}
		catch (SQLException ex)
		{
			LOG.debug("", ex);
		}
	}

	private static void closeStatements(Transaction tx)
	{
		for(Statement stm : tx.statements)
		{
			try
			{
				stm.close();
			}
			catch (SQLException ex)
			{
				LOG.debug("", ex);
			}
		}
	}

	/**
	 * Runs work in this thread's transaction, or in one of its own if none is open. On failure a
	 * transaction of its own is rolled back; the caller's stays open for the caller to decide.
	 */
	private <R> R execute(Work<R> work) throws PersistenceException
	{
		startTransaction();
		Transaction tx = transaction.get();
		R result;
		try
		{
			result = work.run(tx.connection);
		}
		catch (Exception ex)
		{
			if(tx.level > 1)
			{
				tx.level--;
			}
			else
			{
				rollbackTransaction();
			}
			if(ex instanceof PersistenceException)
			{
				throw (PersistenceException) ex;
			}
			throw new PersistenceException(String.valueOf(ex.getMessage()), ex);
		}
		closeTransaction();
		return result;
	}

	// ------------------------------------------------------------------ mapping

	/**
	 * The mapping of a listed class or of a class that listed classes extend.
	 */
	public synchronized ObjectMapper getObjectMapper(Class<?> c) throws ConfigurationException
	{
		ObjectMapper mapper = mappers.get(c);
		if(mapper == null)
		{
			if(!isEntityType(c))
			{
				throw new ConfigurationException(c.getName() + " is not mapped");
			}
			mapper = new ObjectMapper(this, c);
			mappers.put(c, mapper);
		}
		return mapper;
	}

	/**
	 * The mappings of the tables that hold objects of a class: its listed, not abstract
	 * subclasses, the class itself included.
	 */
	synchronized List<ObjectMapper> getTableMappers(Class<?> c) throws ConfigurationException
	{
		List<ObjectMapper> list = tableMappers.get(c);
		if(list == null)
		{
			list = new ArrayList<ObjectMapper>();
			for(Class<?> entity : entities.keySet())
			{
				if(c.isAssignableFrom(entity) && !Modifier.isAbstract(entity.getModifiers()))
				{
					list.add(getObjectMapper(entity));
				}
			}
			// an abstract class none of whose subclasses is listed (DienstErweiterung) holds no rows
			if(list.isEmpty() && !Modifier.isAbstract(c.getModifiers()))
			{
				throw new ConfigurationException("No table holds " + c.getName());
			}
			tableMappers.put(c, list);
		}
		return list;
	}

	/**
	 * The one table a path of a ComplexCondition joins.
	 */
	ObjectMapper getTableMapper(Class<?> c) throws ConfigurationException
	{
		List<ObjectMapper> list = getTableMappers(c);
		if(list.size() != 1)
		{
			throw new ConfigurationException(c.getName() + " is held by " + list.size() + " tables");
		}
		return list.get(0);
	}

	synchronized boolean isEntityType(Class<?> c)
	{
		if(c == Object.class)
		{
			return false;
		}
		for(Class<?> entity : entities.keySet())
		{
			if(c.isAssignableFrom(entity))
			{
				return true;
			}
		}
		return false;
	}

	synchronized String getTableName(Class<?> c)
	{
		EntityConfiguration config = entities.get(c);
		return config != null && config.table != null ? config.table : c.getSimpleName();
	}

	/**
	 * The column named in the mapping for a field of the class or its superclasses, or null.
	 */
	synchronized String getColumnName(Class<?> c, String field)
	{
		for(Class<?> cl = c; cl != null; cl = cl.getSuperclass())
		{
			EntityConfiguration config = entities.get(cl);
			if(config != null && config.columns.containsKey(field))
			{
				return config.columns.get(field);
			}
		}
		return null;
	}

	synchronized boolean isOwned(Class<?> c, String field)
	{
		for(Class<?> cl = c; cl != null; cl = cl.getSuperclass())
		{
			EntityConfiguration config = entities.get(cl);
			if(config != null && config.owned.contains(field))
			{
				return true;
			}
		}
		return false;
	}

	synchronized ConverterEntry getConverter(Class<?> type)
	{
		return converters.get(type);
	}

	private void createSchema(Connection con) throws SQLException
	{
		List<Class<?>> classes = new ArrayList<Class<?>>(entities.keySet());
		try (Statement stm = con.createStatement())
		{
			for(Class<?> c : classes)
			{
				if(Modifier.isAbstract(c.getModifiers()))
				{
					continue;
				}
				ObjectMapper mapper = getObjectMapper(c);
				Attribute pk = mapper.getPrimaryKey();
				stm.execute("CREATE TABLE IF NOT EXISTS " + mapper.getTable() + " (" + pk.getColumn() + " " + pk.getSqlType() + " PRIMARY KEY)");
				for(Attribute attribute : mapper.getAttributes())
				{
					if(attribute.getKind() == Attribute.Kind.VALUE && attribute != pk)
					{
						stm.execute("ALTER TABLE " + mapper.getTable() + " ADD COLUMN IF NOT EXISTS " + attribute.getColumn() + " " + attribute.getSqlType());
					}
					else if(attribute.getKind() == Attribute.Kind.REFERENCE)
					{
						stm.execute("ALTER TABLE " + mapper.getTable() + " ADD COLUMN IF NOT EXISTS " + attribute.getColumn() + " " + getKeyType(attribute.getType()));
					}
					else if(attribute.getKind() == Attribute.Kind.LIST)
					{
						stm.execute("CREATE TABLE IF NOT EXISTS " + mapper.getLinkTable(attribute) + " (owner_id " + pk.getSqlType() + ", item_id " + getKeyType(attribute.getType()) + ", pos INT)");
					}
				}
			}
		}
	}

	private String getKeyType(Class<?> c)
	{
		return getTableMappers(c).get(0).getPrimaryKey().getSqlType();
	}

	// ------------------------------------------------------------------ keys

	public Object[] getPrimaryKey(Object obj) throws ConfigurationException
	{
		try
		{
			return new Object[] { getObjectMapper(obj.getClass()).getPrimaryKey().get(obj) };
		}
		catch (IllegalAccessException ex)
		{
			throw new ConfigurationException("Unable to read the id of " + obj.getClass().getName(), ex);
		}
	}

	/**
	 * The same for every instance of one row: class and primary key.
	 */
	public String getCacheKey(Object obj) throws ConfigurationException
	{
		return obj.getClass().getName() + ":" + getPrimaryKey(obj)[0];
	}

	/**
	 * Loaded objects are kept only for the call that loads them, so there is nothing to remove.
	 */
	public void removeFromCache(Object obj)
	{
	}

	/**
	 * The primary key of an entity as the database holds it.
	 */
	private Object getKeyValue(Object obj) throws IllegalAccessException
	{
		Attribute pk = getObjectMapper(obj.getClass()).getPrimaryKey();
		return pk.toDatabase(pk.get(obj));
	}

	/**
	 * A condition value as a statement parameter: an entity by its primary key.
	 */
	Object toParameter(Attribute attribute, Object value) throws PersistenceException
	{
		try
		{
			if(value != null && isEntityType(value.getClass()))
			{
				return getKeyValue(value);
			}
		}
		catch (IllegalAccessException ex)
		{
			throw new PersistenceException("Unable to read the id of " + value.getClass().getName(), ex);
		}
		return attribute.toDatabase(value);
	}

	// ------------------------------------------------------------------ loading

	public <T> T getByCondition(Class<T> c, String where, int depth) throws PersistenceException
	{
		List<T> list = getByConditionAsList(c, where, null, 1, depth);
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> List<T> getByConditionAsList(Class<T> c, String where) throws PersistenceException
	{
		return getByConditionAsList(c, where, null, 0, Integer.MAX_VALUE);
	}

	public <T> List<T> getByConditionAsList(Class<T> c, String where, int depth) throws PersistenceException
	{
		return getByConditionAsList(c, where, null, 0, depth);
	}

	/**
	 * @param where   an SQL condition on the columns, or null or "" for all rows
	 * @param orderBy an SQL ORDER BY list, or null
	 * @param maxRows the most rows to load, 0 for all
	 */
	public <T> List<T> getByConditionAsList(Class<T> c, String where, String orderBy, int maxRows, int depth) throws PersistenceException
	{
		return execute(con -> {
			LoadContext ctx = new LoadContext(con);
			List<T> list = new ArrayList<T>();
			for(ObjectMapper mapper : getTableMappers(c))
			{
				if(maxRows > 0 && list.size() >= maxRows)
				{
					break;
				}
				String sql = "SELECT * FROM " + mapper.getTable();
				if(where != null && where.length() > 0)
				{
					sql += " WHERE " + where;
				}
				if(orderBy != null && orderBy.length() > 0)
				{
					sql += " ORDER BY " + orderBy;
				}
				for(Map<String, Object> row : select(con, sql, Collections.emptyList(), maxRows > 0 ? maxRows - list.size() : 0))
				{
					list.add(c.cast(build(mapper, row, depth, ctx)));
				}
			}
			return list;
		});
	}

	public <T> List<T> getByComplexCondition(ComplexCondition<T> condition) throws PersistenceException
	{
		return execute(con -> {
			LoadContext ctx = new LoadContext(con);
			List<T> list = new ArrayList<T>();
			for(ObjectMapper mapper : getTableMappers(condition.getMappedClass()))
			{
				List<Object> params = new ArrayList<Object>();
				String sql = condition.toSQL(mapper, params);
				for(Map<String, Object> row : select(con, sql, params, 0))
				{
					list.add(condition.getMappedClass().cast(build(mapper, row, condition.getDepth(), ctx)));
				}
			}
			return list;
		});
	}

	/**
	 * The rows of a native ComplexCondition (or all columns of the class without one). The
	 * ResultSet is read within the caller's transaction; it is closed with it.
	 */
	public ResultSet getByComplexConditionAsResultSet(ComplexCondition<?> condition) throws PersistenceException
	{
		return execute(con -> {
			List<Object> params = new ArrayList<Object>();
			String sql = condition.toSQL(getTableMapper(condition.getMappedClass()), params);
			PreparedStatement stm = con.prepareStatement(sql);
			transaction.get().statements.add(stm);
			setParameters(stm, params);
			return stm.executeQuery();
		});
	}

	public <T> T getByPrimaryKey(Class<T> c, Object pk) throws PersistenceException
	{
		return getByPrimaryKey(c, Integer.MAX_VALUE, pk);
	}

	public <T> T getByPrimaryKey(Class<T> c, int depth, Object... pk) throws PersistenceException
	{
		return execute(con -> c.cast(loadByKey(c, Attribute.toParameter(pk[0]), depth, new LoadContext(con))));
	}

	/**
	 * The object loaded anew from the database to the depth given.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getDeep(T obj, int depth) throws PersistenceException
	{
		return (T) getByPrimaryKey(obj.getClass(), depth, getPrimaryKey(obj)[0]);
	}

	public boolean exists(Object obj) throws PersistenceException
	{
		return execute(con -> existsRow(con, getObjectMapper(obj.getClass()), getKeyValue(obj)));
	}

	private static boolean existsRow(Connection con, ObjectMapper mapper, Object key) throws SQLException
	{
		try (PreparedStatement stm = con.prepareStatement("SELECT 1 FROM " + mapper.getTable() + " WHERE " + mapper.getPrimaryKey().getColumn() + " = ?"))
		{
			stm.setObject(1, key);
			try (ResultSet result = stm.executeQuery())
			{
				return result.next();
			}
		}
	}

	private static List<Map<String, Object>> select(Connection con, String sql, List<Object> params, int maxRows) throws SQLException
	{
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (PreparedStatement stm = con.prepareStatement(sql))
		{
			setParameters(stm, params);
			stm.setMaxRows(maxRows);
			try (ResultSet result = stm.executeQuery())
			{
				ResultSetMetaData meta = result.getMetaData();
				while(result.next())
				{
					Map<String, Object> row = new HashMap<String, Object>();
					for(int i = 1; i <= meta.getColumnCount(); i++)
					{
						row.put(meta.getColumnLabel(i).toUpperCase(), result.getObject(i));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	private static void setParameters(PreparedStatement stm, List<Object> params) throws SQLException
	{
		for(int i = 0; i < params.size(); i++)
		{
			stm.setObject(i + 1, params.get(i));
		}
	}

	/**
	 * The object of a row, with its references and lists.
	 */
	private Object build(ObjectMapper mapper, Map<String, Object> row, int depth, LoadContext ctx) throws Exception
	{
		Attribute pk = mapper.getPrimaryKey();
		String key = mapper.getMappedClass().getName() + ":" + row.get(pk.getColumn().toUpperCase());
		Object obj = ctx.loaded.get(key);
		if(obj != null)
		{
			return obj;
		}
		obj = mapper.newInstance();
		ctx.loaded.put(key, obj);
		fire(obj, EntityListener::beforeRebuild);
		for(Attribute attribute : mapper.getAttributes())
		{
			if(attribute.getKind() == Attribute.Kind.VALUE)
			{
				attribute.set(obj, attribute.fromDatabase(row.get(attribute.getColumn().toUpperCase())));
			}
			else if(attribute.getKind() == Attribute.Kind.REFERENCE)
			{
				Object id = row.get(attribute.getColumn().toUpperCase());
				attribute.set(obj, id == null ? null : resolve(attribute, id, depth, ctx));
			}
			else
			{
				List<Object> items = new ArrayList<Object>();
				List<Object> params = new ArrayList<Object>();
				params.add(row.get(pk.getColumn().toUpperCase()));
				String sql = "SELECT item_id FROM " + mapper.getLinkTable(attribute) + " WHERE owner_id = ? ORDER BY pos";
				for(Map<String, Object> link : select(ctx.connection, sql, params, 0))
				{
					Object item = resolve(attribute, link.get("ITEM_ID"), depth, ctx);
					if(item != null)
					{
						items.add(item);
					}
				}
				attribute.set(obj, items);
			}
		}
		fire(obj, EntityListener::afterRebuild);
		return obj;
	}

	/**
	 * The object a reference or list item holds: loaded while the depth allows, and always if
	 * owned; otherwise an object that holds only its primary key.
	 */
	private Object resolve(Attribute attribute, Object id, int depth, LoadContext ctx) throws Exception
	{
		if(depth > 0 || attribute.isOwned())
		{
			return loadByKey(attribute.getType(), id, depth > 0 ? depth - 1 : 0, ctx);
		}
		List<ObjectMapper> candidates = getTableMappers(attribute.getType());
		for(ObjectMapper mapper : candidates)
		{
			String key = mapper.getMappedClass().getName() + ":" + id;
			Object obj = ctx.loaded.containsKey(key) ? ctx.loaded.get(key) : ctx.keysOnly.get(key);
			if(obj != null)
			{
				return obj;
			}
		}
		for(ObjectMapper mapper : candidates)
		{
			if(candidates.size() == 1 || existsRow(ctx.connection, mapper, id))
			{
				Object obj = mapper.newInstance();
				Attribute pk = mapper.getPrimaryKey();
				pk.set(obj, pk.fromDatabase(id));
				ctx.keysOnly.put(mapper.getMappedClass().getName() + ":" + id, obj);
				return obj;
			}
		}
		return null;
	}

	private Object loadByKey(Class<?> c, Object id, int depth, LoadContext ctx) throws Exception
	{
		List<ObjectMapper> candidates = getTableMappers(c);
		for(ObjectMapper mapper : candidates)
		{
			Object obj = ctx.loaded.get(mapper.getMappedClass().getName() + ":" + id);
			if(obj != null)
			{
				return obj;
			}
		}
		for(ObjectMapper mapper : candidates)
		{
			String sql = "SELECT * FROM " + mapper.getTable() + " WHERE " + mapper.getPrimaryKey().getColumn() + " = ?";
			List<Map<String, Object>> rows = select(ctx.connection, sql, Collections.singletonList(id), 1);
			if(!rows.isEmpty())
			{
				return build(mapper, rows.get(0), depth, ctx);
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ storing

	public void store(Object obj) throws PersistenceException
	{
		store(obj, Integer.MAX_VALUE);
	}

	public void store(Object obj, int depth) throws PersistenceException
	{
		execute(con -> {
			storeObject(con, obj, depth, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
			return null;
		});
	}

	private void storeObject(Connection con, Object obj, int depth, Set<Object> stored) throws Exception
	{
		if(!stored.add(obj))
		{
			return;
		}
		ObjectMapper mapper = getObjectMapper(obj.getClass());
		Attribute pk = mapper.getPrimaryKey();
		Object key = getKeyValue(obj);
		boolean exists = existsRow(con, mapper, key);
		fire(obj, exists ? EntityListener::beforeUpdate : EntityListener::beforeInsert);
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for(Attribute attribute : mapper.getAttributes())
		{
			if(attribute.getKind() == Attribute.Kind.VALUE && attribute != pk)
			{
				columns.add(attribute.getColumn());
				values.add(attribute.toDatabase(attribute.get(obj)));
			}
			else if(attribute.getKind() == Attribute.Kind.REFERENCE)
			{
				Object target = attribute.get(obj);
				columns.add(attribute.getColumn());
				values.add(target == null ? null : getKeyValue(target));
			}
		}
		String sql;
		if(exists)
		{
			sql = "UPDATE " + mapper.getTable() + " SET " + String.join(" = ?, ", columns) + (columns.isEmpty() ? "" : " = ?")
					+ " WHERE " + pk.getColumn() + " = ?";
			values.add(key);
		}
		else
		{
			columns.add(pk.getColumn());
			values.add(key);
			sql = "INSERT INTO " + mapper.getTable() + " (" + String.join(", ", columns) + ") VALUES ("
					+ String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
		}
		if(!exists || !columns.isEmpty())
		{
			update(con, sql, values);
		}
		for(Attribute attribute : mapper.getAttributes())
		{
			if(attribute.getKind() == Attribute.Kind.REFERENCE)
			{
				Object target = attribute.get(obj);
				if(target != null)
				{
					cascade(con, target, attribute.isOwned(), depth, stored);
				}
			}
			else if(attribute.getKind() == Attribute.Kind.LIST)
			{
				String link = mapper.getLinkTable(attribute);
				update(con, "DELETE FROM " + link + " WHERE owner_id = ?", Collections.singletonList(key));
				List<?> items = (List<?>) attribute.get(obj);
				for(int i = 0; items != null && i < items.size(); i++)
				{
					List<Object> row = new ArrayList<Object>();
					row.add(key);
					row.add(getKeyValue(items.get(i)));
					row.add(i);
					update(con, "INSERT INTO " + link + " (owner_id, item_id, pos) VALUES (?, ?, ?)", row);
					cascade(con, items.get(i), attribute.isOwned(), depth, stored);
				}
			}
		}
		fire(obj, exists ? EntityListener::afterUpdate : EntityListener::afterInsert);
	}

	/**
	 * Owned parts are stored, other objects only if they are not in the database yet.
	 */
	private void cascade(Connection con, Object target, boolean owned, int depth, Set<Object> stored) throws Exception
	{
		if(depth > 0 && (owned || !existsRow(con, getObjectMapper(target.getClass()), getKeyValue(target))))
		{
			storeObject(con, target, depth - 1, stored);
		}
	}

	/**
	 * Deletes the object's row and its link rows; its parts are deleted by the caller.
	 */
	public void delete(Object obj) throws PersistenceException
	{
		execute(con -> {
			ObjectMapper mapper = getObjectMapper(obj.getClass());
			Object key = getKeyValue(obj);
			fire(obj, EntityListener::beforeDelete);
			update(con, "DELETE FROM " + mapper.getTable() + " WHERE " + mapper.getPrimaryKey().getColumn() + " = ?", Collections.singletonList(key));
			for(Attribute attribute : mapper.getAttributes())
			{
				if(attribute.getKind() == Attribute.Kind.LIST)
				{
					update(con, "DELETE FROM " + mapper.getLinkTable(attribute) + " WHERE owner_id = ?", Collections.singletonList(key));
				}
			}
			fire(obj, EntityListener::afterDelete);
			return null;
		});
	}

	private static void update(Connection con, String sql, List<Object> params) throws SQLException
	{
		try (PreparedStatement stm = con.prepareStatement(sql))
		{
			setParameters(stm, params);
			stm.executeUpdate();
		}
	}

	private void fire(Object entity, BiConsumer<EntityListener, EntityEvent> call)
	{
		EntityEvent event = new EntityEvent(entity);
		for(EntityListener listener : entityListeners)
		{
			call.accept(listener, event);
		}
	}
}
