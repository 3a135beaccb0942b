/*
 * Holds the SQL text that DatabaseHelper uses to migrate old schemas. Each migration step creates
 * temp_table, copies the main rows into it, drops and recreates passkeep_main, and then copies the
 * rows back. The version 2 step copies between tables with the same column names. The version 4
 * step uses restoreFromTempFull, which writes into the underscore-prefixed columns of the new main
 * table. The legacy column names below are shared by every statement, so renaming one changes all
 * of them.
 */
package eu.selvoza.passkeep.db;

/**
 * Keep this for migrating deprecated schemas
 */
@SuppressWarnings("all")
public class DatabaseSchema {

    private static String idColumn = "ffddcbaad";

    private static String titleColumn = "eecacfdecfbd";
    /**
     * The fields without the private modifier are read by DatabaseHelper: the username, password
     * and extra value columns of the placeholder row, and apkPackageColumn in the version 1 ALTER
     * TABLE.
     */
    static String usernameColumn = "dddafcfdaba";
    static String passwordColumn = "acdcdbfbbbdacb";
    private static String siteColumn = "aefeddacdcedcabf";
    private static String notesColumn = "dcaabfadaeb";
    private static String lastEditedColumn = "ddaaddcaedef";
    private static String colorColumn = "dabcbadaaebafbd";
    /**
     * Version 1 tables lack this column. onUpgrade adds it with default '' before the version 2
     * step copies it.
     */
    static String apkPackageColumn = "befeefcfdd";
    /**
     * copyMainToTemp and copyTempToMain leave this column and categoryColumn out, so rows that
     * pass through the version 2 step get the "" defaults.
     */
    static String extraValueColumn = "dcfcdadfdcabea";
    private static String categoryColumn = "baeaafdbfaabfca";

    /**
     * Version 3 layout, recreated by the version 2 step after the old main table is dropped.
     */
    public static String createMainTable = "CREATE TABLE passkeep_main("
            + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + titleColumn + " TEXT, "
            + usernameColumn + " TEXT, "
            + passwordColumn + " TEXT, "
            + extraValueColumn + " TEXT DEFAULT \"\", "
            + siteColumn + " TEXT,"
            + notesColumn + " TEXT,"
            + lastEditedColumn + " TEXT, "
            + colorColumn + " TEXT, "
            + apkPackageColumn + " TEXT, "
            + categoryColumn + " TEXT DEFAULT \"\")";

    /**
     * Has the same columns and defaults as createMainTable. Ids are copied explicitly into the
     * integer primary key, so each row keeps its id across the round trip.
     */
    public static String createTempTable = "CREATE TABLE temp_table (" +
            idColumn + " INTEGER PRIMARY KEY, " +
            titleColumn + " TEXT," +
            usernameColumn + " TEXT," +
            passwordColumn + " TEXT," +
            extraValueColumn + " TEXT DEFAULT \"\", " +
            siteColumn + " TEXT," +
            notesColumn + " TEXT," +
            lastEditedColumn + " TEXT, " +
            colorColumn + " TEXT, " +
            apkPackageColumn + " TEXT, " +
            categoryColumn + " TEXT DEFAULT \"\"" +
            ")";

    // Copies the version 2 columns into the temporary table
    public static String copyMainToTemp = "INSERT INTO temp_table (" +
            idColumn + ", " +
            titleColumn + ", " +
            usernameColumn + ", " +
            passwordColumn + ", " +
            siteColumn + ", " +
            notesColumn + ", " +
            lastEditedColumn + ", " +
            colorColumn + ", " +
            apkPackageColumn +
            ") SELECT " +
            idColumn + ", " +
            titleColumn + ", " +
            usernameColumn + ", " +
            passwordColumn + ", " +
            siteColumn + ", " +
            notesColumn + ", " +
            lastEditedColumn + ", " +
            colorColumn + ", " +
            apkPackageColumn + " FROM " + "passkeep" + "_main";

    // Copies the version 2 columns back into the main table
    static String copyTempToMain = "INSERT INTO passkeep_main (" +
            idColumn + ", " +
            titleColumn + ", " +
            usernameColumn + ", " +
            passwordColumn + ", " +
            siteColumn + ", " +
            notesColumn + ", " +
            lastEditedColumn + ", " +
            colorColumn + ", " +
            apkPackageColumn +
            ") SELECT " +
            idColumn + ", " +
            titleColumn + ", " +
            usernameColumn + ", " +
            passwordColumn + ", " +
            siteColumn + ", " +
            notesColumn + ", " +
            lastEditedColumn + ", " +
            colorColumn + ", " +
            apkPackageColumn + " FROM temp_table";

    // Version 4 we will insert all columns
    static String restoreFromTempFull = "INSERT INTO passkeep_main (_id, _title, _username, _password, _site, _notes, _last_edited, _color, _apk_package, _category) " +
            "SELECT " +
            idColumn + ", " +
            titleColumn + ", " +
            usernameColumn + ", " +
            passwordColumn + ", " +
            siteColumn + ", " +
            notesColumn + ", " +
            lastEditedColumn + ", " +
            colorColumn + ", " +
            apkPackageColumn + ", " +
                categoryColumn +" FROM temp_table";

    /**
     * Rows are copied only when the extra value is neither NULL nor ''. In both of those cases the
     * WHERE clause is not true. The old id becomes _password_id, which matches the _id that
     * restoreFromTempFull keeps.
     */
    static final String copyCustomFields = "INSERT INTO custom_fields" +
            " (_password_id, _value) " +
            "SELECT " + idColumn + ", " + extraValueColumn +
            " FROM temp_table " +
            "WHERE " + extraValueColumn + " != NULL OR " + extraValueColumn + " != '' ";

    // Version 3
    static String copyToTempSkippingPlaceholder = "INSERT INTO temp_table (" +
            idColumn + ", " +
            titleColumn + ", " +
            usernameColumn + ", " +
            passwordColumn + ", " +
            extraValueColumn + ", " +
            siteColumn + ", " +
            notesColumn + ", " +
            lastEditedColumn + ", " +
            colorColumn + ", " +
            apkPackageColumn + ", " +
                categoryColumn +
            ") SELECT " +
            idColumn + ", " +
            titleColumn + ", " +
            usernameColumn + ", " +
            passwordColumn + ", " +
            extraValueColumn + ", " +
            siteColumn + ", " +
            notesColumn + ", " +
            lastEditedColumn + ", " +
            colorColumn + ", " +
            apkPackageColumn + ", " +
                categoryColumn +
            " FROM passkeep_main " +
            "WHERE " + titleColumn + " != \"abe6db4c9f5484fae8d79f2e868a673c\"";

    /**
     * DatabaseHelper reads only the first matching row and builds MasterKeyData from its password,
     * extra value and username. copyToTempSkippingPlaceholder compares the title against the same
     * literal, so the two values must stay equal or the placeholder row would be migrated as an
     * entry.
     */
    public static String selectPlaceholderRow = "SELECT " + titleColumn + ", " +
            usernameColumn + ", " +
            passwordColumn +
            ", " + extraValueColumn +
            " FROM passkeep_main WHERE " +
            titleColumn + " = \"abe6db4c9f5484fae8d79f2e868a673c\"";
}
