/*
 * Derives a table layout from an Entry subclass by reflection, then uses it to create and drop the
 * table, write an entry as one row and fill an entry from a cursor row. The constructor sets three
 * parallel arrays, fields, columns and projection, in which index i always describes the same
 * column. Because of this, a cursor queried with getProjection has its column i read into
 * fields[i]. The arrays are set only in the constructor, and createTables must run before any row
 * is written.
 */
package com.android.gallery3d.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * Maps an Entry class to its SQLite table: the table name from Table, a column for each field
 * marked with Column, "_id" as the integer primary key.
 */
public final class EntrySchema {
    private final String tableName;
    private final Field[] fields;
    private final Entry.Column[] columns;
    private final String[] projection;

    public EntrySchema(Class<? extends Entry> entryClass) {
        Entry.Table table = entryClass.getAnnotation(Entry.Table.class);
        if (table == null) {
            throw new IllegalArgumentException(entryClass + " has no table");
        }
        tableName = table.value();
        ArrayList<Field> found = new ArrayList<Field>();
        // Walks from entryClass up through every superclass, so the _id declared in Entry is found
        // as well.
        for (Class<?> c = entryClass; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getAnnotation(Entry.Column.class) != null
                        && !Modifier.isStatic(field.getModifiers())) {
                    // Static fields are skipped even when marked, and setAccessible lets get and
                    // set reach fields that are not public. Fields of entryClass are appended in
                    // turn, while each superclass field is inserted at index 0. For a class with
                    // columns a and b over Entry, found becomes [a, b] and then [_id, a, b].
                    field.setAccessible(true);
                    // The superclass's "_id" comes first.
                    found.add(c == entryClass ? found.size() : 0, field);
                }
            }
        }
        fields = found.toArray(new Field[found.size()]);
        columns = new Entry.Column[fields.length];
        projection = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            columns[i] = fields[i].getAnnotation(Entry.Column.class);
            projection[i] = columns[i].value();
        }
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Returns the schema's own array rather than a copy, so a caller that changes it changes the
     * names every later method uses.
     */
    public String[] getProjection() {
        return projection;
    }

    /** The column's index in the projection, or -1. */
    public int getColumnIndex(String columnName) {
        // Linear scan; the first equal name wins and the match is case-sensitive.
        for (int i = 0; i < projection.length; i++) {
            if (projection[i].equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    public void createTables(SQLiteDatabase db) {
        // For a table t with _id and an indexed String title this builds "CREATE TABLE t (_id
        // INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT)".
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(tableName).append(" (");
        for (int i = 0; i < fields.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(projection[i]).append(' ')
                    .append(sqlType(fields[i].getType()));
            // The _id column never gets UNIQUE, even when marked unique, because the else branch
            // is skipped.
            if ("_id".equals(projection[i])) {
                sql.append(" PRIMARY KEY AUTOINCREMENT");
            } else if (columns[i].unique()) {
                sql.append(" UNIQUE");
            }
        }
        // There is no IF NOT EXISTS, so this fails when the table already exists; dropTables must
        // run first to rebuild it.
        db.execSQL(sql.append(')').toString());
        for (int i = 0; i < fields.length; i++) {
            if (columns[i].indexed()) {
                // Continuing the example, this runs "CREATE INDEX t_index_title ON t (title)".
                db.execSQL("CREATE INDEX " + tableName + "_index_" + projection[i] + " ON "
                        + tableName + " (" + projection[i] + ")");
            }
        }
    }

    public void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    /**
     * Writes the entry, replacing any row it clashes with, and returns its new row id, which the
     * entry takes.
     */
    public long insertOrReplace(SQLiteDatabase db, Entry entry) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < fields.length; i++) {
            // An id of 0 marks a new entry: leaving _id out lets SQLite assign one. Any other id
            // replaces the row with that id, or a row that clashes on a unique column.
            if ("_id".equals(projection[i]) && entry.id == 0) {
                continue;
            }
            Object value = get(fields[i], entry);
            if (value == null) {
                values.putNull(projection[i]);
            } else if (value instanceof Boolean) {
                values.put(projection[i], ((Boolean) value) ? 1 : 0);
            } else if (value instanceof byte[]) {
                values.put(projection[i], (byte[]) value);
            } else if (value instanceof Number) {
                values.put(projection[i], ((Number) value).longValue());
            } else {
                values.put(projection[i], value.toString());
            }
        }
        // Naming _id as the null column lets the insert succeed even when values is empty. On
        // error replace returns -1, and the entry then takes that value.
        long id = db.replace(tableName, "_id", values);
        entry.id = id;
        return id;
    }

    /**
     * Fills the entry from the cursor's row, whose columns are this schema's projection.
     */
    public <T extends Entry> T cursorToObject(Cursor cursor, T entry) {
        for (int i = 0; i < fields.length; i++) {
            Class<?> type = fields[i].getType();
            Object value;
            // A NULL column becomes null only for reference fields; primitive fields take whatever
            // the typed getter returns.
            if (cursor.isNull(i) && !type.isPrimitive()) {
                value = null;
            } else if (type == String.class) {
                value = cursor.getString(i);
            } else if (type == long.class || type == Long.class) {
                value = cursor.getLong(i);
            } else if (type == int.class || type == Integer.class) {
                value = cursor.getInt(i);
            } else if (type == boolean.class || type == Boolean.class) {
                // Booleans written as 1 or 0 by insertOrReplace read back as true for any nonzero
                // value.
                value = cursor.getInt(i) != 0;
            } else if (type == double.class || type == Double.class) {
                value = cursor.getDouble(i);
            } else if (type == float.class || type == Float.class) {
                value = cursor.getFloat(i);
            } else {
                // byte[] and every type not matched above are read as a blob.
                value = cursor.getBlob(i);
            }
            try {
                // Field.set unboxes the value when the field is primitive.
                fields[i].set(entry, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return entry;
    }

    private static Object get(Field field, Entry entry) {
        try {
            return field.get(entry);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == double.class || type == Double.class || type == float.class
                || type == Float.class) {
            return "REAL";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        // Every other type, including boolean, int and long, maps to INTEGER.
        return "INTEGER";
    }
}
