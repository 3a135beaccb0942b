/*
 * Keeps process-wide session state in a single eagerly created instance with plain getters and
 * setters. The values live only in memory and start from the field defaults each time the class is
 * loaded.
 */
package eu.selvoza.passkeep.helpers;

/**
 * Singleton class for any settings for the app
 */
public class AppSettings {
    private static final AppSettings INSTANCE = new AppSettings();
    private String masterPassword;
    private boolean firstRun = false;
    private boolean upgradePending =false;
    private boolean autoSave = false;
    /**
     * Created once along with the instance; getDeletedPasswords returns this same object on every
     * call, so all callers share it.
     */
    private BatchWriter deletedPasswords = new BatchWriter();

    private AppSettings(){
    }

    public static synchronized AppSettings getInstance(){
        return INSTANCE;
    }

    public void setMasterPassword(String masterPassword){
        this.masterPassword = masterPassword;
    }

    public String getMasterPassword(){
        return masterPassword;
    }

    public BatchWriter getDeletedPasswords(){
        return deletedPasswords;
    }

    public boolean isFirstRun(){
        return firstRun;
    }

    public void setFirstRun(boolean firstRun){
        this.firstRun =firstRun;
    }

    public boolean isUpgradePending() {
        return upgradePending;
    }

    public void setUpgradePending(boolean upgradePending) {
        this.upgradePending = upgradePending;
    }

    public boolean isAutoSave(){
        return autoSave;
    }

    public void setAutoSave(boolean autoSave){
        this.autoSave = autoSave;
    }

}
