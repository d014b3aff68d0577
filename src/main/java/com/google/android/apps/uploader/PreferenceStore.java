/*
 * Keeps string-keyed byte-array preferences in one storage record. The record is loaded lazily on
 * the first get or put and is written back only by save after a put has marked it dirty. The
 * record holds an unsigned 16-bit entry count, then for each entry a UTF key, an unsigned 16-bit
 * length and the value bytes, padded with zeros to 2000 bytes when shorter.
 */
package com.google.android.apps.uploader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class PreferenceStore {
  private static final int ROOT_RECORD_SIZE = 2000;
  private static final String RECORD_ID = "Preferences";
  private unnamed.Storage storage;
  private Hashtable entries;
  private boolean dirty;

  public PreferenceStore() {
  }

  public PreferenceStore(unnamed.Storage storage) {
    this.entries = null;
    this.dirty = false;
    this.storage = storage;
  }

  /**
   * Reads entries until the count is reached, so trailing padding is ignored. On a truncated or
   * malformed record the entries read so far are returned and the error is logged.
   */
  public static Hashtable deserialize(byte[] bytes) {
    DataInput in = new DataInputStream(new ByteArrayInputStream(bytes));
    Hashtable preferences = new Hashtable();
    try {
      int entries = in.readUnsignedShort();
      for (int i = 0; i < entries; i++) {
        String key = in.readUTF();
        byte[] value = new byte[in.readUnsignedShort()];
        in.readFully(value);
        preferences.put(key, value);
      }
    } catch (IOException ex) {
      unnamed.Logger.log("FLASH", ex);
    }
    return preferences;
  }

  /**
   * A missing record is created as a zero-filled block, which deserialize would later read as zero
   * entries.
   */
  private synchronized void load() {
    if (this.entries == null) {
      byte[] objects = this.storage.get(RECORD_ID);
      if (objects != null) {
        this.entries = deserialize(objects);
      } else {
        // Create the initial storage area
        this.storage.put(RECORD_ID, new byte[ROOT_RECORD_SIZE]);
        this.entries = new Hashtable();
      }
      this.dirty = false;
    }
  }

  public synchronized void save() {
    if (this.dirty) {
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutput dos = new DataOutputStream(baos);

        // Write the number of string/byte[] pairs at the beginning
        dos.writeShort(this.entries.size());
        Enumeration keys = this.entries.keys();
        while (keys.hasMoreElements()) {
          String key = (String) keys.nextElement();
          byte[] val = (byte[]) this.entries.get(key);
          if (val == null) {
            val = new byte[0];
          }
          dos.writeUTF(key);
          dos.writeShort(val.length);
          dos.write(val);
        }

        byte[] bytes = baos.toByteArray();

        // Pad it out to the full record size.
        if (bytes.length <= ROOT_RECORD_SIZE) {
          byte[] temp = new byte[ROOT_RECORD_SIZE];
          System.arraycopy(bytes, 0, temp, 0, bytes.length);
          bytes = temp;
        }
        this.storage.put(RECORD_ID, bytes);
      } catch (IOException ex) {
        unnamed.Logger.log("FLASH", ex);
      }
      this.dirty = false;
    }
  }

  /**
   * Any call marks the store dirty, even removing an absent name. A null value removes the name
   * and returns whether it was present; otherwise the value is stored and true is returned.
   */
  public synchronized boolean put(String name, byte[] bytes) {
    load();
    boolean stored;

    this.dirty = true;
    if (bytes == null) {
      stored = (this.entries.remove(name) != null);
    } else {
      this.entries.put(name, bytes);
      stored = true;
    }
    return stored;
  }

  public synchronized byte[] get(String name) {
    load();

    return (byte[]) this.entries.get(name);
  }
}
