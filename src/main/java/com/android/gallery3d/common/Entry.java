package com.android.gallery3d.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A row of a table that EntrySchema maps: public fields marked with Column, in a class marked with
 * Table. Every entry has the row id "_id".
 */
public abstract class Entry {
    public static final String[] ID_PROJECTION = { "_id" };

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Table {
        String value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Column {
        String value();

        boolean indexed() default false;

        boolean unique() default false;
    }

    @Column("_id")
    public long id = 0;
}
