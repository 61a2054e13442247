/*
 * Stores and reads two SQLite tables through Room: saved addresses (coordinates, name, place id,
 * integer type and data source) and autocomplete search terms keyed by an integer type. Writes go
 * through two insert adapters and six reusable delete statements built once in the constructor.
 * Each write runs inside its own transaction and, when a Sentry span is active, is timed by a
 * child span marked OK or INTERNAL_ERROR. Reads copy cursor rows column by column into entities:
 * getAll and the two saved-term reads run at once on the calling thread, while the pickup and
 * dropoff list reads are wrapped in an RxJava Single that only queries when subscribed. Type
 * values 0 and 1 are the two partitions that every filtered query and filtered delete selects on.
 */
package via.rider.repository.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Single;
import io.sentry.SpanStatus;
import io.sentry.ISpan;
import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import via.rider.repository.entities.AddressEntity;
import via.rider.repository.entities.AutoCompleteSearchTermEntity;

public final class AddressDao_Impl implements AddressDao {
  /**
   * Shared by every adapter, statement and query below, so every method works against this one
   * database.
   */
  private final RoomDatabase __db;

  /**
   * Writes one search-term row with INSERT OR REPLACE, so a row that clashes on a key of the table
   * is removed and the new one inserted instead of the insert failing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfAutoCompleteSearchTermEntity;

  /**
   * Writes address rows with INSERT OR REPLACE, so re-inserting an address whose key already
   * exists overwrites the stored row rather than raising a constraint error.
   */
  private final EntityInsertionAdapter __insertionAdapterOfAddressEntity;

  /**
   * Each delete statement below is compiled on first use and reused; the methods that run them
   * call acquire to take it and release in finally to hand it back.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllSearchTerms;

  private final SharedSQLiteStatement __preparedStmtOfDeletePickupSearchTerm;

  private final SharedSQLiteStatement __preparedStmtOfDeleteDropoffSearchTerm;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllPickupList;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllDopoffList;

  /**
   * Builds every adapter and statement up front against the same database; the SQL here is only
   * text until a method first uses it.
   */
  public AddressDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAutoCompleteSearchTermEntity = new EntityInsertionAdapter<AutoCompleteSearchTermEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `AutoCompleteSearchTermEntity`(`searchTerm`,`autoCompleteAddressType`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AutoCompleteSearchTermEntity value) {
        // Placeholders are 1-based and follow the column order in the INSERT text: searchTerm is 1
        // and autoCompleteAddressType is 2. A null term is bound with bindNull because bindString
        // rejects null.
        if (value.getSearchTerm() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSearchTerm());
        }
        stmt.bindLong(2, value.getAutoCompleteAddressType());
      }
    };
    this.__insertionAdapterOfAddressEntity = new EntityInsertionAdapter<AddressEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `AddressEntity`(`latitude`,`longitude`,`name`,`placeId`,`addressType`,`dataSource`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AddressEntity value) {
        // Indexes 1 to 6 match the column list in the INSERT text, so changing either the list or
        // an index without the other writes values into the wrong columns.
        stmt.bindDouble(1, value.getLatitude());
        stmt.bindDouble(2, value.getLongitude());
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getPlaceId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPlaceId());
        }
        // The stored type is the value that the == 0 and == 1 filters in the delete and select
        // statements match.
        stmt.bindLong(5, value.getAddressType());
        if (value.getDataSource() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDataSource());
        }
      }
    };
    this.__preparedStmtOfDeleteAllSearchTerms = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM autocompletesearchtermentity";
        return _query;
      }
    };
    this.__preparedStmtOfDeletePickupSearchTerm = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes only type 0 search terms and leaves type 1 in place; == is SQLite's alias for =.
        final String _query = "DELETE FROM autocompletesearchtermentity WHERE autoCompleteAddressType == 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteDropoffSearchTerm = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM autocompletesearchtermentity WHERE autoCompleteAddressType == 1";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears the whole address table, whatever the type; the search-term table is untouched.
        final String _query = "DELETE FROM addressentity";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllPickupList = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes only addresses of type 0.
        final String _query = "DELETE FROM addressentity WHERE addressType == 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllDopoffList = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes only addresses of type 1.
        final String _query = "DELETE FROM addressentity WHERE addressType == 1";
        return _query;
      }
    };
  }

  @Override
  public void saveAndReplaceSearchTerm(AutoCompleteSearchTermEntity autoCompleteSearchTermEntity) {
    // Sentry.getSpan returns the span on the current scope, or null when none is running, so a
    // child span is started only in that case and every later span call is guarded by a null
    // check.
    final ISpan parentSpan = Sentry.getSpan();
    ISpan _span = null;
    if (parentSpan != null) {
      _span = parentSpan.startChild("db.sql.room", "via.rider.repository.dao.AddressDao");
    }
    // The single-row insert still runs in an explicit transaction: setTransactionSuccessful marks
    // it for commit, and endTransaction in finally commits it or, if the insert threw before the
    // mark, rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAutoCompleteSearchTermEntity.insert(autoCompleteSearchTermEntity);
      __db.setTransactionSuccessful();
      if (_span != null) {
        _span.setStatus(SpanStatus.OK);
      }
    } catch (Exception _ex) {
      if (_span != null) {
        _span.setStatus(SpanStatus.INTERNAL_ERROR);
        _span.setThrowable(_ex);
      }
      // Rethrown after being recorded on the span, so callers still see the original failure.
      throw _ex;
    } finally {
      // The transaction ends before the span finishes, so the recorded duration includes the
      // commit or rollback.
      __db.endTransaction();
      if (_span != null) {
        _span.finish();
      }
    }
  }

  @Override
  public void insertAll(List<AddressEntity> addressEntities) {
    final ISpan parentSpan = Sentry.getSpan();
    ISpan _span = null;
    if (parentSpan != null) {
      _span = parentSpan.startChild("db.sql.room", "via.rider.repository.dao.AddressDao");
    }
    __db.beginTransaction();
    try {
      // The whole list goes in one transaction, so a failure partway rolls back the rows already
      // written by this call; an empty list commits with no rows changed.
      __insertionAdapterOfAddressEntity.insert(addressEntities);
      __db.setTransactionSuccessful();
      if (_span != null) {
        _span.setStatus(SpanStatus.OK);
      }
    } catch (Exception _ex) {
      if (_span != null) {
        _span.setStatus(SpanStatus.INTERNAL_ERROR);
        _span.setThrowable(_ex);
      }
      throw _ex;
    } finally {
      __db.endTransaction();
      if (_span != null) {
        _span.finish();
      }
    }
  }

  @Override
  public void deleteAllSearchTerms() {
    final ISpan parentSpan = Sentry.getSpan();
    ISpan _span = null;
    if (parentSpan != null) {
      _span = parentSpan.startChild("db.sql.room", "via.rider.repository.dao.AddressDao");
    }
    // Acquired before the transaction begins and released only in finally, after endTransaction,
    // so the statement is handed back even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllSearchTerms.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows removed, which this method does not use.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      if (_span != null) {
        _span.setStatus(SpanStatus.OK);
      }
    } catch (Exception _ex) {
      if (_span != null) {
        _span.setStatus(SpanStatus.INTERNAL_ERROR);
        _span.setThrowable(_ex);
      }
      throw _ex;
    } finally {
      __db.endTransaction();
      if (_span != null) {
        _span.finish();
      }
      __preparedStmtOfDeleteAllSearchTerms.release(_stmt);
    }
  }

  @Override
  public void deletePickupSearchTerm() {
    final ISpan parentSpan = Sentry.getSpan();
    ISpan _span = null;
    if (parentSpan != null) {
      _span = parentSpan.startChild("db.sql.room", "via.rider.repository.dao.AddressDao");
    }
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePickupSearchTerm.acquire();
    __db.beginTransaction();
    try {
      // Only type 0 terms are deleted; a stored type 1 term survives.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      if (_span != null) {
        _span.setStatus(SpanStatus.OK);
      }
    } catch (Exception _ex) {
      if (_span != null) {
        _span.setStatus(SpanStatus.INTERNAL_ERROR);
        _span.setThrowable(_ex);
      }
      throw _ex;
    } finally {
      __db.endTransaction();
      if (_span != null) {
        _span.finish();
      }
      __preparedStmtOfDeletePickupSearchTerm.release(_stmt);
    }
  }

  @Override
  public void deleteDropoffSearchTerm() {
    final ISpan parentSpan = Sentry.getSpan();
    ISpan _span = null;
    if (parentSpan != null) {
      _span = parentSpan.startChild("db.sql.room", "via.rider.repository.dao.AddressDao");
    }
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDropoffSearchTerm.acquire();
    __db.beginTransaction();
    try {
      // Only type 1 terms are deleted; a stored type 0 term survives.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      if (_span != null) {
        _span.setStatus(SpanStatus.OK);
      }
    } catch (Exception _ex) {
      if (_span != null) {
        _span.setStatus(SpanStatus.INTERNAL_ERROR);
        _span.setThrowable(_ex);
      }
      throw _ex;
    } finally {
      __db.endTransaction();
      if (_span != null) {
        _span.finish();
      }
      __preparedStmtOfDeleteDropoffSearchTerm.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    final ISpan parentSpan = Sentry.getSpan();
    ISpan _span = null;
    if (parentSpan != null) {
      _span = parentSpan.startChild("db.sql.room", "via.rider.repository.dao.AddressDao");
    }
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Deletes every address of every type in one statement.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      if (_span != null) {
        _span.setStatus(SpanStatus.OK);
      }
    } catch (Exception _ex) {
      if (_span != null) {
        _span.setStatus(SpanStatus.INTERNAL_ERROR);
        _span.setThrowable(_ex);
      }
      throw _ex;
    } finally {
      __db.endTransaction();
      if (_span != null) {
        _span.finish();
      }
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteAllPickupList() {
    final ISpan parentSpan = Sentry.getSpan();
    ISpan _span = null;
    if (parentSpan != null) {
      _span = parentSpan.startChild("db.sql.room", "via.rider.repository.dao.AddressDao");
    }
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllPickupList.acquire();
    __db.beginTransaction();
    try {
      // Deletes the type 0 addresses and keeps the type 1 ones.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      if (_span != null) {
        _span.setStatus(SpanStatus.OK);
      }
    } catch (Exception _ex) {
      if (_span != null) {
        _span.setStatus(SpanStatus.INTERNAL_ERROR);
        _span.setThrowable(_ex);
      }
      throw _ex;
    } finally {
      __db.endTransaction();
      if (_span != null) {
        _span.finish();
      }
      __preparedStmtOfDeleteAllPickupList.release(_stmt);
    }
  }

  @Override
  public void deleteAllDopoffList() {
    final ISpan parentSpan = Sentry.getSpan();
    ISpan _span = null;
    if (parentSpan != null) {
      _span = parentSpan.startChild("db.sql.room", "via.rider.repository.dao.AddressDao");
    }
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllDopoffList.acquire();
    __db.beginTransaction();
    try {
      // Deletes the type 1 addresses and keeps the type 0 ones.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      if (_span != null) {
        _span.setStatus(SpanStatus.OK);
      }
    } catch (Exception _ex) {
      if (_span != null) {
        _span.setStatus(SpanStatus.INTERNAL_ERROR);
        _span.setThrowable(_ex);
      }
      throw _ex;
    } finally {
      __db.endTransaction();
      if (_span != null) {
        _span.finish();
      }
      __preparedStmtOfDeleteAllDopoffList.release(_stmt);
    }
  }

  @Override
  public List<AddressEntity> getAll() {
    final String _sql = "SELECT * FROM addressentity";
    // Takes a pooled query object with zero bind arguments; it goes back to the pool in finally,
    // after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Runs synchronously on the calling thread, with no transaction and no Sentry span, unlike the
    // write methods.
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once per query, so the SELECT * column order does
      // not matter; a missing column throws IllegalArgumentException before any row is read.
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfPlaceId = _cursor.getColumnIndexOrThrow("placeId");
      final int _cursorIndexOfAddressType = _cursor.getColumnIndexOrThrow("addressType");
      final int _cursorIndexOfDataSource = _cursor.getColumnIndexOrThrow("dataSource");
      // Presized to the row count; with no rows the method returns an empty list, never null.
      final List<AddressEntity> _result = new ArrayList<AddressEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AddressEntity _item;
        // Each row becomes a fresh entity filled through its setters, one column at a time.
        _item = new AddressEntity();
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.setLatitude(_tmpLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item.setLongitude(_tmpLongitude);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpPlaceId;
        _tmpPlaceId = _cursor.getString(_cursorIndexOfPlaceId);
        _item.setPlaceId(_tmpPlaceId);
        final int _tmpAddressType;
        _tmpAddressType = _cursor.getInt(_cursorIndexOfAddressType);
        _item.setAddressType(_tmpAddressType);
        final String _tmpDataSource;
        _tmpDataSource = _cursor.getString(_cursorIndexOfDataSource);
        _item.setDataSource(_tmpDataSource);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Single<List<AddressEntity>> getPickupList() {
    // The query object is taken at call time, but the SQL only runs when the Single is subscribed,
    // on whichever thread does the subscribing.
    final String _sql = "SELECT * FROM addressentity WHERE addressType == 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // fromCallable runs call once per subscription, so subscribing twice queries the table twice
    // and can see different rows.
    return Single.fromCallable(new Callable<List<AddressEntity>>() {
      @Override
      public List<AddressEntity> call() throws Exception {
        // Every run reuses the same query object; only the cursor is closed at the end of each
        // run.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
          final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfPlaceId = _cursor.getColumnIndexOrThrow("placeId");
          final int _cursorIndexOfAddressType = _cursor.getColumnIndexOrThrow("addressType");
          final int _cursorIndexOfDataSource = _cursor.getColumnIndexOrThrow("dataSource");
          // Sized from the cursor's row count, so type 1 rows never appear here and an empty type
          // 0 set emits an empty list rather than an error.
          final List<AddressEntity> _result = new ArrayList<AddressEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AddressEntity _item;
            _item = new AddressEntity();
            final double _tmpLatitude;
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _item.setLatitude(_tmpLatitude);
            final double _tmpLongitude;
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            _item.setLongitude(_tmpLongitude);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpPlaceId;
            _tmpPlaceId = _cursor.getString(_cursorIndexOfPlaceId);
            _item.setPlaceId(_tmpPlaceId);
            final int _tmpAddressType;
            _tmpAddressType = _cursor.getInt(_cursorIndexOfAddressType);
            _item.setAddressType(_tmpAddressType);
            final String _tmpDataSource;
            _tmpDataSource = _cursor.getString(_cursorIndexOfDataSource);
            _item.setDataSource(_tmpDataSource);
            _result.add(_item);
          }
          // The list becomes the Single's success value; an exception thrown in call becomes its
          // error signal instead.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<AddressEntity>> getDropoffList() {
    // Same deferred pattern as getPickupList, filtered on type 1 instead of 0.
    final String _sql = "SELECT * FROM addressentity WHERE addressType == 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<AddressEntity>>() {
      @Override
      public List<AddressEntity> call() throws Exception {
        // Query runs only at subscription time; until then no database work has happened.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
          final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfPlaceId = _cursor.getColumnIndexOrThrow("placeId");
          final int _cursorIndexOfAddressType = _cursor.getColumnIndexOrThrow("addressType");
          final int _cursorIndexOfDataSource = _cursor.getColumnIndexOrThrow("dataSource");
          final List<AddressEntity> _result = new ArrayList<AddressEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AddressEntity _item;
            _item = new AddressEntity();
            final double _tmpLatitude;
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _item.setLatitude(_tmpLatitude);
            final double _tmpLongitude;
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            _item.setLongitude(_tmpLongitude);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpPlaceId;
            _tmpPlaceId = _cursor.getString(_cursorIndexOfPlaceId);
            _item.setPlaceId(_tmpPlaceId);
            final int _tmpAddressType;
            _tmpAddressType = _cursor.getInt(_cursorIndexOfAddressType);
            _item.setAddressType(_tmpAddressType);
            final String _tmpDataSource;
            _tmpDataSource = _cursor.getString(_cursorIndexOfDataSource);
            _item.setDataSource(_tmpDataSource);
            _result.add(_item);
          }
          // Emits an empty list when no type 1 address is stored.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public AutoCompleteSearchTermEntity getPickupSavedSearchTerm() {
    // Reads the saved type 0 term synchronously on the calling thread.
    final String _sql = "SELECT * FROM autocompletesearchtermentity WHERE autoCompleteAddressType == 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfSearchTerm = _cursor.getColumnIndexOrThrow("searchTerm");
      final int _cursorIndexOfAutoCompleteAddressType = _cursor.getColumnIndexOrThrow("autoCompleteAddressType");
      final AutoCompleteSearchTermEntity _result;
      // Only the first row is read; the SELECT has no ORDER BY, so if several type 0 rows exist,
      // SQLite decides which one comes first.
      if(_cursor.moveToFirst()) {
        final String _tmpSearchTerm;
        _tmpSearchTerm = _cursor.getString(_cursorIndexOfSearchTerm);
        final int _tmpAutoCompleteAddressType;
        _tmpAutoCompleteAddressType = _cursor.getInt(_cursorIndexOfAutoCompleteAddressType);
        // Built through the two-argument constructor rather than setters, with values in term,
        // then type order.
        _result = new AutoCompleteSearchTermEntity(_tmpSearchTerm,_tmpAutoCompleteAddressType);
      } else {
        // No stored type 0 term yields null, so callers must check before using the result.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Both cursor and pooled query are released on every path, including a throw from
      // getColumnIndexOrThrow.
      _statement.release();
    }
  }

  @Override
  public AutoCompleteSearchTermEntity getDropoffSavedSearchTerm() {
    // Counterpart of getPickupSavedSearchTerm that reads the first type 1 row.
    final String _sql = "SELECT * FROM autocompletesearchtermentity WHERE autoCompleteAddressType == 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfSearchTerm = _cursor.getColumnIndexOrThrow("searchTerm");
      final int _cursorIndexOfAutoCompleteAddressType = _cursor.getColumnIndexOrThrow("autoCompleteAddressType");
      final AutoCompleteSearchTermEntity _result;
      if(_cursor.moveToFirst()) {
        final String _tmpSearchTerm;
        _tmpSearchTerm = _cursor.getString(_cursorIndexOfSearchTerm);
        final int _tmpAutoCompleteAddressType;
        _tmpAutoCompleteAddressType = _cursor.getInt(_cursorIndexOfAutoCompleteAddressType);
        _result = new AutoCompleteSearchTermEntity(_tmpSearchTerm,_tmpAutoCompleteAddressType);
      } else {
        // Null when no type 1 term is stored, for example right after deleteDropoffSearchTerm or
        // deleteAllSearchTerms.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
