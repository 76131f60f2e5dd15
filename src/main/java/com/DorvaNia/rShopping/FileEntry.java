package com.DorvaNia.rShopping;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * Parcelable file entry.
 * <p>
 * Holds the file, a sort key, a group label, a sequence number and a hidden flag. Implements
 * {@link Comparable} to sort entries by group and modification time.
 * </p>
 */
class FileEntry implements Comparable, Parcelable {
    /** The file of this entry. */
    final File file;
    /** The string used by {@link #compareByName}. */
    final String sortKey;
    /** Sequence number of the entry. */
    final int sequence;
    /** The group label of the entry; may be null or empty. */
    final String group;
    /** True if this entry should be hidden from the user interface. */
    final boolean hidden;

    /**
     * Constructs a new FileEntry with the specified properties.
     *
     * @param sortKey  the string used by {@link #compareByName}
     * @param file     the file path
     * @param group    the group label
     * @param sequence the sequence number
     * @param hidden   whether the file should be hidden from the UI
     */
    FileEntry(String sortKey, File file, String group,
              int sequence, boolean hidden) {
        this.sortKey = sortKey;
        this.file = file;
        this.group = group;
        this.sequence = sequence;
        this.hidden = hidden;
    }

    // Used by CREATOR to restore an entry from a Parcel.
    @SuppressWarnings("ConstantConditions")
    protected FileEntry(Parcel parcelledFileEntry) {
        // Reads in exactly the order writeToParcel writes. Changing one side without the other
        // corrupts restored entries.
        sortKey = parcelledFileEntry.readString();
        file = new File(parcelledFileEntry.readString());
        group = parcelledFileEntry.readString();
        sequence = parcelledFileEntry.readInt();
        hidden = parcelledFileEntry.readByte() != 0;
    }

    /**
     * Orders by sort key, then file name, then file length. If either key is null, two nulls
     * compare equal and any other mix returns -2, whichever side is null.
     */
    int compareByName(FileEntry fe) {
        if (sortKey != null && fe.sortKey != null) {
            int cmp = sortKey.compareTo(fe.sortKey);
            if (cmp == 0) {
                cmp = file.getName().compareTo(fe.file.getName());
                if (cmp == 0) {
                    cmp = Long.compare(file.length(), fe.file.length());
                }
            }
            return cmp;
        }
        return (sortKey == null && fe.sortKey == null) ? 0 : -2;
    }

    /**
     * Compares this FileEntry with another for sorting purposes.
     * <ol><li><b>Labels:</b> No label before labeled</li>
     * <li><b>Labels:</b> String comparison: A <i>before</i> B.</li>
     * <li>Within the same label the most recently modified file comes first.</li>
     * </ol>
     * @param fileEntry  another entry to compare to this entry
     * @return less than 0 if this entry should appear before the other, zero if neither has a
     *      label, and greater than zero if this entry should appear after the other.
     */
    public int compareByGroup(FileEntry fileEntry) {
        // Handle null group strings
        boolean fe1NoGroup = group == null || group.length() == 0;
        boolean fe2NoGroup = fileEntry.group == null || fileEntry.group.length() == 0;
        if (fe1NoGroup && fe2NoGroup) {
            return 0;
        }
        if (fe1NoGroup) {
            return -1;
        }
        if (fe2NoGroup) {
            return 1;
        }
        // Both have labels - compare them first
        int cmp = group.compareTo(fileEntry.group);
        if (cmp != 0) {
            return cmp;
        }
        // Within one group the newer file comes first. Equal modification times compare equal.
        return Long.compare(fileEntry.file.lastModified(), file.lastModified());
    }

    // Comparable

    @Override
    public int compareTo(Object o) {
        // Anything that is not a FileEntry throws ClassCastException. Sorting uses the group
        // order, not compareByName.
        return compareByGroup((FileEntry) o);
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order must match the Parcel constructor. The file is stored as its absolute path and
        // rebuilt from it.
        parcel.writeString(sortKey);
        parcel.writeString(file.getAbsolutePath());
        parcel.writeString(group);
        parcel.writeInt(sequence);
        // Written as a byte, 1 or 0, and read back as nonzero.
        parcel.writeByte(hidden ? (byte) 1 : (byte) 0);
    }

    public static final Creator<FileEntry> CREATOR = new Creator<FileEntry>() {
        @Override
        public FileEntry createFromParcel(Parcel in) {
            return new FileEntry(in);
        }

        @Override
        public FileEntry[] newArray(int size) {
            return new FileEntry[size];
        }
    };
}
