/*
 * Holds export preferences. The no-argument constructor loads them from the "ExportTab" settings
 * section, with a fallback for each missing key, and the full constructor takes every value
 * directly. toMap and fromMap convert the settings to and from a plain map, whose keys partly
 * differ from the settings-store keys. fromMap starts from the loaded defaults and then overwrites
 * every field from the map.
 */
package app.utils.export;

import com.google.common.base.Strings;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import t3.utils.settings.SettingsSection;
import t3.utils.settings.SettingsStore;

public class ExportSettings {
    private String defaultPath;
    private String defaultFilePlaceholder;
    public String invalidCharReplacement;
    public boolean disableCursorTimeout;
    public boolean showIncrementalOptions;
    public UpdateMode updateMode;
    public boolean showDataMasking;

    public ExportSettings() {
        this.loadDefaults();
    }

    public ExportSettings(String defaultPath, String invalidCharReplacement, boolean disableCursorTimeout, String defaultFilePlaceholder,
                          boolean showIncrementalOptions, UpdateMode overwriteDialog, boolean showDataMaskingIntegration) {
        this.defaultPath = defaultPath;
        this.invalidCharReplacement = invalidCharReplacement;
        this.disableCursorTimeout = disableCursorTimeout;
        this.defaultFilePlaceholder = defaultFilePlaceholder;
        this.showIncrementalOptions = showIncrementalOptions;
        this.updateMode = overwriteDialog;
        this.showDataMasking = showDataMaskingIntegration;
    }

    public String getInvalidCharReplacement() {
        return invalidCharReplacement;
    }

    public String getDefaultFilePlaceholder() {
        return defaultFilePlaceholder;
    }

    public String getDefaultPath() {
        return defaultPath;
    }

    public void setDefaultPath(String defaultPath) {
        this.defaultPath = defaultPath;
    }

    public void setDefaultFilePlaceholder(String defaultFilePlaceholder) {
        this.defaultFilePlaceholder = defaultFilePlaceholder;
    }

    private void loadDefaults() {
        SettingsSection props = SettingsStore.getInstance().getSection("ExportTab");
        // For example, a user.home of /home/u gives the fallback /home/u/Documents.
        this.defaultPath = props.getProperty("defaultPath", Paths.get(System.getProperty("user.home")).toString() + File.separator + "Documents");
        this.invalidCharReplacement = props.getProperty("invalidCharReplacement", "_");
        // parseBoolean yields true only for "true", ignoring case; any other stored text means
        // false.
        this.disableCursorTimeout = Boolean.parseBoolean(props.getProperty("disableCursorTimeout", "true"));
        this.defaultFilePlaceholder = props.getProperty("defaultFilePlaceholder", "");
        this.showIncrementalOptions = Boolean.parseBoolean(props.getProperty("showIncrementalExecutionOptions","true"));
        String updateModeName = props.get("targetUpdateMode");
        if (Strings.isNullOrEmpty(updateModeName)) {
            this.updateMode = UpdateMode.ASK_NEXT_TIME;
        } else {
            // valueOf throws IllegalArgumentException for a stored name that no UpdateMode
            // constant has.
            this.updateMode = UpdateMode.valueOf(updateModeName);
        }
        this.showDataMasking = Boolean.parseBoolean(props.getProperty("showDataMaskingIntegration","true"));
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put("defaultPath", this.defaultPath);
        map.put("defaultFilePlaceholder", this.defaultFilePlaceholder);
        map.put("invalidCharReplacement", this.invalidCharReplacement);
        map.put("disableCursorTimeout", this.disableCursorTimeout);
        // The map key "enablePylo" holds showIncrementalOptions; fromMap reads it back under the
        // same key.
        map.put("enablePylo", this.showIncrementalOptions);
        // The mode is stored by name so fromMap can restore it with valueOf. A null mode throws
        // here.
        map.put("targetUpdateMode", this.updateMode.name());
        map.put("showDataMasking", this.showDataMasking);
        return map;
    }

    public static ExportSettings fromMap(Map m) {
        ExportSettings settings = new ExportSettings();
        // A missing "defaultPath" or "invalidCharReplacement" becomes null, replacing the loaded
        // default.
        settings.defaultPath = (String)m.get("defaultPath");
        settings.defaultFilePlaceholder = (String)m.getOrDefault("defaultFilePlaceholder",  "");
        settings.invalidCharReplacement = (String)m.get("invalidCharReplacement");
        // This key is required: when it is missing, unboxing the null throws NullPointerException.
        settings.disableCursorTimeout = ((Boolean)m.get("disableCursorTimeout")).booleanValue();
        settings.showIncrementalOptions = ((Boolean)m.getOrDefault("enablePylo", true)).booleanValue();
        if(m.containsKey("targetUpdateMode")) {
            settings.updateMode = UpdateMode.valueOf((String)m.get("targetUpdateMode"));
        }
        else {
            settings.updateMode = UpdateMode.ASK_NEXT_TIME;
        }

        settings.showDataMasking = ((Boolean)m.getOrDefault("showDataMasking",  true)).booleanValue();
        return settings;
    }
}
