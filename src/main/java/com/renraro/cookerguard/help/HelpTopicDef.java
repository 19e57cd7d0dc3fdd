/*
 * Holds a fixed catalog of help topics, each pairing an id from HelpTopicId with a minimum user
 * level and Android resource ids for its title, icon and content. The catalog is built once when
 * the class is loaded and is then read in two ways: filtered by the caller's user level, or
 * searched for a single id. Both reads hand back the same shared instances. Separate static
 * getters give the resource ids to use when no topic matches.
 */
package com.renraro.cookerguard.help;

import com.renraro.cookerguard.R;
import com.renraro.cookerguard.util.UserLevel;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
public class HelpTopicDef {

    private int id;
    private byte userLevel;
    private int titleResourceId;
    private int iconResourceId;
    private int contentResourceId;

    public int getId() {
        return id;
    }

    public byte getUserLevel() {
        return userLevel;
    }

    // The parameter shadows the field, so the field is read through getUserLevel(). The comparison
    // is on signed bytes: a caller whose level value is equal to or higher than the topic's sees
    // the topic, and a lower value hides it.
    public boolean allowed(byte userLevel) {
        return userLevel >= getUserLevel();
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public int getTitleResourceId() {
        return titleResourceId;
    }

    public int getContentResourceId() {
        return contentResourceId;
    }

    private HelpTopicDef(int id, byte userLevel, int titleResourceId, int iconResourceId, int contentResourceId) {
        this.id = id;
        this.userLevel = userLevel;
        this.titleResourceId = titleResourceId;
        this.iconResourceId = iconResourceId;
        this.contentResourceId = contentResourceId;
    }

    // Filled by initAllTopicsList during static initialization, before any static method can run,
    // so the lookups below never see an empty or partly built list.
    private static final List<HelpTopicDef> allTopicsList = initAllTopicsList();

    private static List<HelpTopicDef> getAllTopicsDefs() {
        return allTopicsList;
    }

    private static List<HelpTopicDef> initAllTopicsList() {
        List<HelpTopicDef> allTopicsList = new ArrayList<>();

        // The order of these adds is the order getHelpTopicDefs returns. It does not follow the id
        // values: SETTINGS (7) comes before ALIGNMENT (5).
        allTopicsList.add(CreateLEDDescription());
        allTopicsList.add(CreatePowerOnSensor());
        allTopicsList.add(CreateConnectApp());
        allTopicsList.add(CreateDisconnectApp());
        allTopicsList.add(CreateSettings());
        allTopicsList.add(CreateAlignment());
        allTopicsList.add(CreateInstallation());

        return allTopicsList;
    }

    private static HelpTopicDef Create(int id, byte userLevel, int titleResourceId, int iconResourceId, int contentResourceId) {
        return new HelpTopicDef(id, userLevel, titleResourceId, iconResourceId, contentResourceId);
    }

    private static HelpTopicDef CreateLEDDescription() {
        return Create(HelpTopicId.LED_DESCRIPTION, UserLevel.CONSUMER,
                R.string.help_topic_title_led_description, R.drawable.help_topic_icon_led_description,
                R.raw.help_topic_content_led_description);
    }

    private static HelpTopicDef CreatePowerOnSensor() {
        return Create(HelpTopicId.POWER_ON_SENSOR, UserLevel.CONSUMER,
                R.string.help_topic_title_power_on_sensor, R.drawable.button_push,
                R.raw.help_topic_content_power_on_sensor);
    }

    private static HelpTopicDef CreateConnectApp() {
        return Create(HelpTopicId.CONNECT_APP, UserLevel.CONSUMER,
                R.string.help_topic_title_connect_app, R.drawable.connect_cg,
                R.raw.help_topic_content_connect_app);
    }

    private static HelpTopicDef CreateDisconnectApp() {
        return Create(HelpTopicId.DISCONNECT_APP, UserLevel.CONSUMER,
                R.string.help_topic_title_disconnect_app, R.drawable.disconnect_cg,
                R.raw.help_topic_content_disconnect_app);
    }

    private static HelpTopicDef CreateSettings() {
        return Create(HelpTopicId.SETTINGS, UserLevel.CONSUMER,
                R.string.settings, R.drawable.settings_cg,
                R.raw.help_topic_content_settings);
    }

    private static HelpTopicDef CreateAlignment() {
        // The only two topics at TECHNICIAN level. getHelpTopicDefs drops them for a caller whose
        // level value is below TECHNICIAN.
        return Create(HelpTopicId.ALIGNMENT, UserLevel.TECHNICIAN,
                R.string.help_topic_title_alignment, R.drawable.alignment_cg,
                R.raw.help_topic_content_alignment);
    }

    private static HelpTopicDef CreateInstallation() {
        // Shares the alignment icon rather than having its own drawable.
        return Create(HelpTopicId.INSTALLATION, UserLevel.TECHNICIAN,
                R.string.help_topic_title_installation, R.drawable.alignment_cg,
                R.raw.help_topic_content_installation);
    }

    // Returns a new list on each call, so callers may change it without touching the catalog, but
    // its elements are the shared definitions.
    public static List<HelpTopicDef> getHelpTopicDefs(byte userLevel) {
        List<HelpTopicDef> allTopicDefs = getAllTopicsDefs();
        // Sized to the full catalog, because at most every topic passes the filter.
        List<HelpTopicDef> applicableTopicDefs = new ArrayList<>(allTopicDefs.size());

        for (HelpTopicDef def : allTopicDefs) {
            if (def.allowed(userLevel)) applicableTopicDefs.add(def);
        }

        return applicableTopicDefs;
    }

    // Linear scan that returns the first topic with a matching id. It returns null for any id not
    // in the catalog, including HelpTopicId.NONE, because no topic is built with that id.
    public static HelpTopicDef getDefForId(int id) {
        List<HelpTopicDef> allTopicDefs = getAllTopicsDefs();
        HelpTopicDef result = null;
        for (HelpTopicDef def : allTopicDefs) {
            if (def.getId() == id) {
                result = def;
                break;
            }
        }

        return result;
    }

    // Fallback resource ids for a help topic that cannot be resolved, kept beside the catalog so
    // every help resource id is listed in this class.
    public static int getNotFoundContentResourceId() {
        return R.raw.blank_html;
    }

    public static int getNotFoundIconResourceId() {
        return R.drawable.transparent_cg;
    }

}
