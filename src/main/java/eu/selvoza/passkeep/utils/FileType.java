/*
 * Gives each file operation kind a fixed integer code and maps codes back to constants through a
 * SparseArray filled once when the enum is initialized.
 */
package eu.selvoza.passkeep.utils;

import android.util.SparseArray;

import java.util.EnumSet;

public enum FileType {


    TYPE_FILE_CSV(0),
    TYPE_FILE_DB(1),
    TYPE_FILE_SHARE_DB(2),// share db
    TYPE_FILE_SHARE_CSV(3),// share csv
    TYPE_DIRECTORY_CSV(4),
    TYPE_DIRECTORY_DB(5),
    TYPE_BACKUP_DB(6),
    TYPE_BACKUP_CSV(7);

    private static final SparseArray<FileType> typesByCode = new SparseArray<>();

    static {
        for (FileType statusCode : EnumSet.allOf(FileType.class)) {
            typesByCode.put(statusCode.getCode(), statusCode);
        }
    }

    private int code;

    FileType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns null for a code with no constant, such as 8 or -1.
     */
    public static FileType fromCode(int code) {
        return typesByCode.get(code);
    }

}
