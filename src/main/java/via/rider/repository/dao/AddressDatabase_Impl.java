/*
 * Implements AddressDatabase the way Room expects: it creates, drops and validates the two address
 * tables, tracks changes to them, and hands out one AddressDao_Impl. createOpenHelper wraps a
 * RoomOpenHelper delegate for schema version 1, whose callbacks run on create, open and migration.
 * The helper checks the stored hash against IDENTITY_HASH or LEGACY_HASH. The table definitions in
 * createAllTables and onValidateSchema must match column for column, or opening an existing
 * database fails validation.
 */
package via.rider.repository.dao;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Written by hand in the shape Room's processor gives a database implementation. Room finds it by
 * name when {@link AddressDatabase} is built.
 */
public final class AddressDatabase_Impl extends AddressDatabase {
  /**
   * Built lazily in addressDao. It is volatile so that the unlocked first read sees a fully built
   * instance.
   */
  private volatile AddressDao _addressDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // 1 is the schema version. Because AddressDatabase sets destructive fallback, a stored version
    // with no migration path gets its tables dropped and recreated.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The columns follow the inserts of AddressDao_Impl. A place picked again for the same
        // type replaces its row; each type keeps one saved search term.
        db.execSQL("CREATE TABLE IF NOT EXISTS `AutoCompleteSearchTermEntity` (`searchTerm` TEXT, `autoCompleteAddressType` INTEGER NOT NULL, PRIMARY KEY(`autoCompleteAddressType`))");
        // REAL coordinates in the key match only when exactly equal, so a point that differs in
        // its last decimal is stored as a separate row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `AddressEntity` (`latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `name` TEXT, `placeId` TEXT, `addressType` INTEGER NOT NULL, `dataSource` TEXT, PRIMARY KEY(`latitude`, `longitude`, `addressType`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Written on create so that the next open finds this schema's hash in the single row Room
        // reads back.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Runs on destructive migration: both tables are dropped, then every registered callback
        // is told.
        db.execSQL("DROP TABLE IF EXISTS `AutoCompleteSearchTermEntity`");
        db.execSQL("DROP TABLE IF EXISTS `AddressEntity`");
        // Copied to a local so that the null check and the loop use the same list.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Set first so that the invalidation tracker and the open callbacks work against this open
        // database.
        mDatabase = db;
        // Starts tracking, on this connection, the two tables named in createInvalidationTracker.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes Room's full-text-search sync triggers before any migration runs. The schema here
        // declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Each expected column gives its name, SQL type, not-null flag and position in the primary
        // key, where 0 means not a key column. E.g. autoCompleteAddressType has position 1 and is
        // the whole key.
        final HashMap<String, TableInfo.Column> _columnsAutoCompleteSearchTermEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsAutoCompleteSearchTermEntity.put("searchTerm", new TableInfo.Column("searchTerm", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAutoCompleteSearchTermEntity.put("autoCompleteAddressType", new TableInfo.Column("autoCompleteAddressType", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAutoCompleteSearchTermEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAutoCompleteSearchTermEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAutoCompleteSearchTermEntity = new TableInfo("AutoCompleteSearchTermEntity", _columnsAutoCompleteSearchTermEntity, _foreignKeysAutoCompleteSearchTermEntity, _indicesAutoCompleteSearchTermEntity);
        // TableInfo.read inspects the table on disk. Any difference in columns, keys or indices
        // fails the open with the Expected and Found text below.
        final TableInfo _existingAutoCompleteSearchTermEntity = TableInfo.read(db, "AutoCompleteSearchTermEntity");
        if (!_infoAutoCompleteSearchTermEntity.equals(_existingAutoCompleteSearchTermEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "AutoCompleteSearchTermEntity(via.rider.repository.entities.AutoCompleteSearchTermEntity).\n"
                  + " Expected:\n" + _infoAutoCompleteSearchTermEntity + "\n"
                  + " Found:\n" + _existingAutoCompleteSearchTermEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsAddressEntity = new HashMap<String, TableInfo.Column>(6);
        // Positions 1 to 3 on latitude, longitude and addressType follow the order of the PRIMARY
        // KEY clause in createAllTables. Changing only one side fails validation.
        _columnsAddressEntity.put("latitude", new TableInfo.Column("latitude", "REAL", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAddressEntity.put("longitude", new TableInfo.Column("longitude", "REAL", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAddressEntity.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAddressEntity.put("placeId", new TableInfo.Column("placeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAddressEntity.put("addressType", new TableInfo.Column("addressType", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAddressEntity.put("dataSource", new TableInfo.Column("dataSource", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAddressEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAddressEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAddressEntity = new TableInfo("AddressEntity", _columnsAddressEntity, _foreignKeysAddressEntity, _indicesAddressEntity);
        final TableInfo _existingAddressEntity = TableInfo.read(db, "AddressEntity");
        if (!_infoAddressEntity.equals(_existingAddressEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "AddressEntity(via.rider.repository.entities.AddressEntity).\n"
                  + " Expected:\n" + _infoAddressEntity + "\n"
                  + " Found:\n" + _existingAddressEntity);
        }
        // Both tables matched, so the open goes on.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, LEGACY_HASH);
    // The file name and the helper factory come from the configuration, so the database file is
    // the one AddressDatabase's builder names.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow tables or views. The two names are the tables that observers can watch
    // for changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "AutoCompleteSearchTermEntity", "AddressEntity");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries, which
    // AddressDatabase does.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so a failure leaves both tables as they were.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `AutoCompleteSearchTermEntity`");
      _db.execSQL("DELETE FROM `AddressEntity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally even when a delete failed. A full WAL checkpoint copies pending pages into
      // the main file before VACUUM rewrites it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite does not allow VACUUM inside a transaction, so it is skipped if an outer
      // transaction is still open after endTransaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO needs no type converters, so it is declared with an empty list.
    _typeConvertersMap.put(AddressDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs or auto-migrations are declared. A version change relies on the
    // destructive fallback.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public AddressDao addressDao() {
    // Double-checked locking: the unlocked read is the fast path, and the check is repeated under
    // the lock so that two threads cannot each build a DAO.
    if (_addressDao != null) {
      return _addressDao;
    } else {
      synchronized(this) {
        if(_addressDao == null) {
          _addressDao = new AddressDao_Impl(this);
        }
        return _addressDao;
      }
    }
  }

  // Room compares this hash with the one stored in room_master_table on open; it changes only
  // when the schema above changes.
  private static final String IDENTITY_HASH = "5b2c1e0f9a7d4c3b8e6f1a2d3c4b5a69";

  /**
   * Accepted in place of IDENTITY_HASH when an existing database's stored hash is checked on open.
   */
  private static final String LEGACY_HASH = "7e1d2c3b4a59687f0e1d2c3b4a596870";
}
