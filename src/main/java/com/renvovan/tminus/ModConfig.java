package com.renvovan.tminus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Every field initializer here is the fallback used when the file lacks the matching key, so
 * changing a default here changes behaviour for existing files that omit that key.
 */
public class ModConfig {
    /**
     * Resolved once, when the class initializes, so the class can only load where the Fabric
     * loader instance is available.
     */
    private static final File configFile = new File(FabricLoader.getInstance().getConfigDir().toFile(), "tminus.toml");

    public boolean enabled = true;
    /**
     * Stored as read, with no clamping to the 1 to 4 range that the default text describes.
     */
    public int opLevel = 4;
    /**
     * Any string is kept as is; nothing in this class checks it against CHAT, ACTIONBAR or BOTH.
     */
    public String outputMode = "BOTH";
    public String textPrefix = "§r[Server] §r";

    /**
     * Read only from a top-level key, and the default text never writes this key, so a fresh file
     * always yields 10.
     */
    public int countdownSecondsTrigger = 10;

    /**
     * Both start off, and load() looks them up inside tables as well as at the top level.
     */
    public boolean shutdownScheduleEnabled = false;
    public boolean restartScheduleEnabled = false;

    /**
     * Defaults of 0 and 1 mirror the values in the default text; load() looks them up the same way
     * as the schedule flags.
     */
    public int shutdownExitCode = 0;
    public int restartExitCode = 1;

    /**
     * Empty in code, so a config returned without parsing the file has no scheduled tasks even
     * though the default text lists one of each.
     */
    public List<ScheduleEntry> shutdownSchedule = new ArrayList<>();
    public List<ScheduleEntry> restartSchedule = new ArrayList<>();
    /**
     * Replaced list by list when the file's [announcements] table has seconds, minutes or hours
     * keys.
     */
    public AnnouncementIntervals announcements = new AnnouncementIntervals();
    
    public Messages messages = new Messages();

    /**
     * Holds three independent lists of counts, one per unit, each overridable on its own.
     */
    public static final class AnnouncementIntervals {
        /**
         * Wrapping Arrays.asList in a new ArrayList gives every instance its own resizable list,
         * so editing one config's intervals never touches another's.
         */
        public List<Integer> secondsIntervals = new ArrayList<>(Arrays.asList(10, 9, 8, 7, 6, 5, 4, 3, 2, 1));
        public List<Integer> minutesIntervals = new ArrayList<>(Arrays.asList(30, 15, 10, 5, 1));
        public List<Integer> hoursIntervals = new ArrayList<>(Arrays.asList(10, 9, 8, 7, 6, 5, 4, 3, 2, 1));
    }

    /**
     * Keeps date, time and timezone as raw text; this class does no date parsing or validation, so
     * a malformed value survives loading unchanged.
     */
    public static final class ScheduleEntry {
        public String date;
        public String time;
        public String timezone;
        /**
         * The initializer is always overwritten, because the only constructor assigns this field.
         */
        public int repeatHours = 0;

        /**
         * Built only by parseSchedules, which supplies a default for every argument, so none of
         * the fields is left unset by that path.
         */
        public ScheduleEntry(String date, String time, String timezone, int repeatHours) {
            this.date = date;
            this.time = time;
            this.timezone = timezone;
            this.repeatHours = repeatHours;
        }
    }

    /**
     * Templates with %name% tokens and section-sign colour codes; this class never substitutes the
     * tokens, it only stores the text.
     */
    public static final class Messages {
        public String shutdownInitiated = "§cServer is shutting down in §6%time%§c for: §e%reason%§r";
        public String shutdownCancelled = "§aServer shutdown cancelled by administrator!§r";
        public String restartInitiated = "§eServer is restarting in §6%time%§e for: §6%reason%§r";
        public String restartCancelled = "§aServer restart cancelled by administrator!§r";
        public String countdownHours = "§cTime remaining: §6%time% hr.§c Reason: §e%reason%§r";
        public String countdownMinutes = "§cTime remaining: §6%time% min.§c Reason: §e%reason%§r";
        public String countdownSeconds = "§cTime remaining: §6%time% sec!§c Reason: §e%reason%§r";
        /**
         * The \n here is a real line break in the Java string, while the default text writes the
         * two characters backslash and n into the file.
         */
        public String shutdownKickMessage = "§cServer is shutting down for maintenance.\n§cReason: §6%reason%§r";
        public String restartKickMessage = "§eServer is restarting.\n§eReason: §6%reason%§r";
        public String noActiveTask = "§7There is no active shutdown or restart process.§r";
        public String shutdownActive = "§6Active task: §cShutdown§r";
        public String restartActive = "§6Active task: §eRestart§r";
        public String waitingForTask = "§6Active task: §7None (Waiting)§r";
        public String timeRemaining = "§cTime remaining: §6%time% sec.§r";
        public String currentReason = "§cReason: §e%reason%§r";
        public String prefixRequired = "§cOnly operators with level §e%level%§c can use this command!§r";
        public String configReloaded = "§aT-Minus configuration reloaded successfully!§r";
        public String alreadyRunning = "§cA task is already running! Cancel it first.§r";
        public String shutdownInitiatedCommand = "§cInitiated shutdown in §6%time% seconds.§c Reason: §e%reason%§r";
        public String restartInitiatedCommand = "§eInitiated restart in §6%time% seconds.§e Reason: §6%reason%§r";
        public String statusHeader = "§6--=={ §eT-Minus Status§6 }==--§r";
        public String statusEnabled = "§6Mod Status: §aEnabled§r";
        public String statusDisabled = "§6Mod Status: §cDisabled§r";
        public String statusOpLevel = "§6Required OP Level: §e%level%§r";
        public String statusOutputMode = "§6Output Mode: §e%mode%§r";
        public String statusCountdownTrigger = "§6Announcements: Sec: §e%seconds%§6 | Min: §e%minutes%§6 | Hours: §e%hours%§r";
        public String statusShutdownScheduleEnabled = "§6Scheduled Shutdowns: §aEnabled§r";
        public String statusShutdownScheduleDisabled = "§6Scheduled Shutdowns: §cDisabled§r";
        public String statusRestartScheduleEnabled = "§6Scheduled Restarts: §aEnabled§r";
        public String statusRestartScheduleDisabled = "§6Scheduled Restarts: §cDisabled§r";
        public String upcomingShutdowns = "§6Upcoming Scheduled Shutdowns:§r";
        public String upcomingRestarts = "§6Upcoming Scheduled Restarts:§r";
        public String noUpcomingTasks = "§7  No upcoming scheduled tasks.§r";
        /**
         * Carries four tokens, %date%, %time%, %timezone% and %remaining%, one more than the other
         * schedule templates.
         */
        public String scheduledTaskFormat = "§6  - Date: §e%date%§6, Time: §e%time%§6 (§eUTC%timezone%)§6 -> triggering in §e%remaining%§r";
        public String modDisabledError = "§7T-Minus mod is currently §cdisabled§7 in the configuration!§r";
        public String errorMissingSecondsStop = "§cError: Missing required argument 'seconds'! Usage: §6/tminus stop <seconds> [reason]§r";
        public String errorMissingSecondsRestart = "§cError: Missing required argument 'seconds'! Usage: §6/tminus restart <seconds> [reason]§r";
        public String errorInvalidNumber = "§cError: Invalid number format for 'seconds'! Must be a positive integer, got: §6'%input%'§r";
        public String errorNegativeNumber = "§cError: 'seconds' must be a positive integer (1 or more)! Got: §6'%input%'§r";
        public String repeatsEveryFormat = " §6(Repeats every §e%hours%h§6)§r";
        public String scheduledRestartReason = "Scheduled Restart (%time% UTC%timezone%)§r";
        public String scheduledShutdownReason = "Scheduled Shutdown (%time% UTC%timezone%)§r";
        public String defaultShutdownReason = "Maintenance";
        public String defaultRestartReason = "Restart";
    }

    /**
     * Turns a parsed value into a boolean, accepting either a real boolean or its text form.
     */
    private static boolean toBoolean(Object value, boolean defaultValue) {
        if (value instanceof Boolean b) return b;
        // Any other string gives false rather than the default, so "yes" or "1" both read as
        // false, while a number such as 1 falls through to the default.
        if (value instanceof String s) return "true".equalsIgnoreCase(s.trim());
        return defaultValue;
    }

    /**
     * Turns a parsed value into an int, accepting numbers or numeric text and falling back
     * otherwise.
     */
    private static int toInt(Object value, int defaultValue) {
        // intValue truncates and wraps, so 2.9 becomes 2 and a long outside the int range becomes
        // a wrapped value.
        if (value instanceof Number n) return n.intValue();
        if (value instanceof String s) {
            // Surrounding spaces are trimmed first, so " 4 " gives 4, while "4.0" or "four" give
            // the default.
            try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return defaultValue; }
        }
        return defaultValue;
    }

    /**
     * Only null takes the default; a number or boolean is turned into its text, so 5 becomes "5".
     */
    private static String valueAsString(Object value, String defaultValue) {
        if (value == null) return defaultValue;
        return String.valueOf(value);
    }

    /**
     * Looks a key up at the top level first, then in each nested table, so a flag written after a
     * table header in TOML is still found.
     */
    private static boolean findBoolean(Map<String, Object> map, String key, boolean defaultValue) {
        // A top-level key wins outright: if its value cannot be read as a boolean, the default
        // comes back and no table is searched.
        if (map.containsKey(key)) {
            return toBoolean(map.get(key), defaultValue);
        }
        // The first table that holds the key wins, in whatever order the parsed map returns its
        // values; a key in two tables may thus resolve either way.
        for (Object subValue : map.values()) {
            if (subValue instanceof Map subMap && subMap.containsKey(key)) {
                return toBoolean(subMap.get(key), defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * The same lookup as findBoolean, for a whole number: the top level first, then the first
     * table that holds the key.
     */
    private static int findInt(Map<String, Object> map, String key, int defaultValue) {
        // Differs from findBoolean in one case: a top-level key whose value is null does not stop
        // the search, because the loop keeps looking while value is null.
        Object value = map.get(key);
        for (Object subValue : map.values()) {
            // Once a table supplies a non-null value, later tables are skipped. For example, with
            // no top-level restartExitCode and [announcements] restartExitCode = 1, value becomes
            // 1.
            if (value == null && subValue instanceof Map subMap) value = subMap.get(key);
        }
        // A value still null after the loop, or one that is not numeric, yields the default passed
        // in.
        return toInt(value, defaultValue);
    }

    /**
     * Builds a new ModConfig on each call; nothing is cached, so a reload means calling this again
     * and using the returned object.
     */
    public static ModConfig load() {
        // First run: the file is created from the default text, but that text is not parsed back
        // in this call.
        if (!configFile.exists()) {
            ModConfig defaultConfig = new ModConfig();
            try {
                File parent = configFile.getParentFile();
                // mkdirs is called only when the parent is missing; if it cannot create it,
                // writeString then throws and the error is logged.
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                // Files.writeString encodes in UTF-8 and creates or truncates the file, so the
                // section signs in the text are written as UTF-8 bytes.
                Files.writeString(configFile.toPath(), defaultConfigText);
            } catch (IOException e) {
                Tminus.LOGGER.error("Failed to save default T-Minus TOML config", e);
            }
            // Returned even when writing failed, so a read-only config directory still yields a
            // working default config.
            return defaultConfig;
        }

        try {
            // Table sections are expected back as nested Maps and [[...]] arrays as Lists, which
            // is the shape every lookup below relies on.
            Map<String, Object> map = IniParser.parseFile(configFile);
            // Starting from a fresh instance means every key the file omits keeps its in-code
            // default.
            ModConfig config = new ModConfig();

            // The containsKey guard leaves missing keys alone; a present key with an unusable
            // value also keeps the default through the converter's fallback.
            if (map.containsKey("enabled")) config.enabled = toBoolean(map.get("enabled"), config.enabled);
            if (map.containsKey("opLevel")) config.opLevel = toInt(map.get("opLevel"), config.opLevel);
            if (map.containsKey("outputMode")) config.outputMode = valueAsString(map.get("outputMode"), config.outputMode);
            if (map.containsKey("textPrefix")) config.textPrefix = valueAsString(map.get("textPrefix"), config.textPrefix);
            
            // Read only at the top level, unlike the schedule flags and exit codes.
            if (map.containsKey("countdownSecondsTrigger")) config.countdownSecondsTrigger = toInt(map.get("countdownSecondsTrigger"), config.countdownSecondsTrigger);

            // Parse announcement interval lists
            if (map.containsKey("announcements")) {
                Object announcementsObj = map.get("announcements");
                // If announcements is not a table, all three interval lists keep their defaults.
                if (announcementsObj instanceof Map annMap) {
                    // A present key replaces the whole list, so seconds = [5, "3", "x"] leaves [5,
                    // 3], and a non-list value leaves an empty list.
                    if (annMap.containsKey("seconds")) config.announcements.secondsIntervals = parseIntList(annMap.get("seconds"));
                    if (annMap.containsKey("minutes")) config.announcements.minutesIntervals = parseIntList(annMap.get("minutes"));
                    if (annMap.containsKey("hours")) config.announcements.hoursIntervals = parseIntList(annMap.get("hours"));
                }
            }

            // In the default text these flags come after the [announcements] header, so in TOML
            // they land inside that table; findBoolean is what finds them there.
            config.shutdownScheduleEnabled = findBoolean(map, "shutdownScheduleEnabled", config.shutdownScheduleEnabled);
            config.restartScheduleEnabled = findBoolean(map, "restartScheduleEnabled", config.restartScheduleEnabled);

            // The exit codes in the default text follow [announcements] too, so they are looked up
            // the same way as the flags.
            config.shutdownExitCode = findInt(map, "shutdownExitCode", config.shutdownExitCode);
            config.restartExitCode = findInt(map, "restartExitCode", config.restartExitCode);

            // A present key replaces the empty default list with whatever entries parseSchedules
            // builds, in file order.
            if (map.containsKey("shutdownSchedule")) config.shutdownSchedule = parseSchedules(map.get("shutdownSchedule"));
            if (map.containsKey("restartSchedule")) config.restartSchedule = parseSchedules(map.get("restartSchedule"));

            // Parse messages map
            if (map.containsKey("messages")) {
                Object msgObj = map.get("messages");
                // Only a table is used; any other value under messages leaves every template at
                // its default.
                if (msgObj instanceof Map msgMap) {
                    // Each template is overridden only when its key is present; a null value keeps
                    // the default through valueAsString.
                    if (msgMap.containsKey("shutdownInitiated")) config.messages.shutdownInitiated = valueAsString(msgMap.get("shutdownInitiated"), config.messages.shutdownInitiated);
                    if (msgMap.containsKey("shutdownCancelled")) config.messages.shutdownCancelled = valueAsString(msgMap.get("shutdownCancelled"), config.messages.shutdownCancelled);
                    if (msgMap.containsKey("restartInitiated")) config.messages.restartInitiated = valueAsString(msgMap.get("restartInitiated"), config.messages.restartInitiated);
                    if (msgMap.containsKey("restartCancelled")) config.messages.restartCancelled = valueAsString(msgMap.get("restartCancelled"), config.messages.restartCancelled);
                    if (msgMap.containsKey("countdownHours")) config.messages.countdownHours = valueAsString(msgMap.get("countdownHours"), config.messages.countdownHours);
                    if (msgMap.containsKey("countdownMinutes")) config.messages.countdownMinutes = valueAsString(msgMap.get("countdownMinutes"), config.messages.countdownMinutes);
                    if (msgMap.containsKey("countdownSeconds")) config.messages.countdownSeconds = valueAsString(msgMap.get("countdownSeconds"), config.messages.countdownSeconds);
                    if (msgMap.containsKey("shutdownKickMessage")) config.messages.shutdownKickMessage = valueAsString(msgMap.get("shutdownKickMessage"), config.messages.shutdownKickMessage);
                    if (msgMap.containsKey("restartKickMessage")) config.messages.restartKickMessage = valueAsString(msgMap.get("restartKickMessage"), config.messages.restartKickMessage);
                    if (msgMap.containsKey("noActiveTask")) config.messages.noActiveTask = valueAsString(msgMap.get("noActiveTask"), config.messages.noActiveTask);
                    if (msgMap.containsKey("shutdownActive")) config.messages.shutdownActive = valueAsString(msgMap.get("shutdownActive"), config.messages.shutdownActive);
                    if (msgMap.containsKey("restartActive")) config.messages.restartActive = valueAsString(msgMap.get("restartActive"), config.messages.restartActive);
                    if (msgMap.containsKey("waitingForTask")) config.messages.waitingForTask = valueAsString(msgMap.get("waitingForTask"), config.messages.waitingForTask);
                    if (msgMap.containsKey("timeRemaining")) config.messages.timeRemaining = valueAsString(msgMap.get("timeRemaining"), config.messages.timeRemaining);
                    if (msgMap.containsKey("currentReason")) config.messages.currentReason = valueAsString(msgMap.get("currentReason"), config.messages.currentReason);
                    if (msgMap.containsKey("prefixRequired")) config.messages.prefixRequired = valueAsString(msgMap.get("prefixRequired"), config.messages.prefixRequired);
                    if (msgMap.containsKey("configReloaded")) config.messages.configReloaded = valueAsString(msgMap.get("configReloaded"), config.messages.configReloaded);
                    if (msgMap.containsKey("alreadyRunning")) config.messages.alreadyRunning = valueAsString(msgMap.get("alreadyRunning"), config.messages.alreadyRunning);
                    if (msgMap.containsKey("shutdownInitiatedCommand")) config.messages.shutdownInitiatedCommand = valueAsString(msgMap.get("shutdownInitiatedCommand"), config.messages.shutdownInitiatedCommand);
                    if (msgMap.containsKey("restartInitiatedCommand")) config.messages.restartInitiatedCommand = valueAsString(msgMap.get("restartInitiatedCommand"), config.messages.restartInitiatedCommand);
                    if (msgMap.containsKey("statusHeader")) config.messages.statusHeader = valueAsString(msgMap.get("statusHeader"), config.messages.statusHeader);
                    if (msgMap.containsKey("statusEnabled")) config.messages.statusEnabled = valueAsString(msgMap.get("statusEnabled"), config.messages.statusEnabled);
                    if (msgMap.containsKey("statusDisabled")) config.messages.statusDisabled = valueAsString(msgMap.get("statusDisabled"), config.messages.statusDisabled);
                    if (msgMap.containsKey("statusOpLevel")) config.messages.statusOpLevel = valueAsString(msgMap.get("statusOpLevel"), config.messages.statusOpLevel);
                    if (msgMap.containsKey("statusOutputMode")) config.messages.statusOutputMode = valueAsString(msgMap.get("statusOutputMode"), config.messages.statusOutputMode);
                    if (msgMap.containsKey("statusCountdownTrigger")) config.messages.statusCountdownTrigger = valueAsString(msgMap.get("statusCountdownTrigger"), config.messages.statusCountdownTrigger);
                    if (msgMap.containsKey("statusShutdownScheduleEnabled")) config.messages.statusShutdownScheduleEnabled = valueAsString(msgMap.get("statusShutdownScheduleEnabled"), config.messages.statusShutdownScheduleEnabled);
                    if (msgMap.containsKey("statusShutdownScheduleDisabled")) config.messages.statusShutdownScheduleDisabled = valueAsString(msgMap.get("statusShutdownScheduleDisabled"), config.messages.statusShutdownScheduleDisabled);
                    if (msgMap.containsKey("statusRestartScheduleEnabled")) config.messages.statusRestartScheduleEnabled = valueAsString(msgMap.get("statusRestartScheduleEnabled"), config.messages.statusRestartScheduleEnabled);
                    if (msgMap.containsKey("statusRestartScheduleDisabled")) config.messages.statusRestartScheduleDisabled = valueAsString(msgMap.get("statusRestartScheduleDisabled"), config.messages.statusRestartScheduleDisabled);
                    if (msgMap.containsKey("upcomingShutdowns")) config.messages.upcomingShutdowns = valueAsString(msgMap.get("upcomingShutdowns"), config.messages.upcomingShutdowns);
                    if (msgMap.containsKey("upcomingRestarts")) config.messages.upcomingRestarts = valueAsString(msgMap.get("upcomingRestarts"), config.messages.upcomingRestarts);
                    if (msgMap.containsKey("noUpcomingTasks")) config.messages.noUpcomingTasks = valueAsString(msgMap.get("noUpcomingTasks"), config.messages.noUpcomingTasks);
                    if (msgMap.containsKey("scheduledTaskFormat")) config.messages.scheduledTaskFormat = valueAsString(msgMap.get("scheduledTaskFormat"), config.messages.scheduledTaskFormat);
                    if (msgMap.containsKey("modDisabledError")) config.messages.modDisabledError = valueAsString(msgMap.get("modDisabledError"), config.messages.modDisabledError);
                    if (msgMap.containsKey("errorMissingSecondsStop")) config.messages.errorMissingSecondsStop = valueAsString(msgMap.get("errorMissingSecondsStop"), config.messages.errorMissingSecondsStop);
                    if (msgMap.containsKey("errorMissingSecondsRestart")) config.messages.errorMissingSecondsRestart = valueAsString(msgMap.get("errorMissingSecondsRestart"), config.messages.errorMissingSecondsRestart);
                    if (msgMap.containsKey("errorInvalidNumber")) config.messages.errorInvalidNumber = valueAsString(msgMap.get("errorInvalidNumber"), config.messages.errorInvalidNumber);
                    if (msgMap.containsKey("errorNegativeNumber")) config.messages.errorNegativeNumber = valueAsString(msgMap.get("errorNegativeNumber"), config.messages.errorNegativeNumber);
                    if (msgMap.containsKey("repeatsEveryFormat")) config.messages.repeatsEveryFormat = valueAsString(msgMap.get("repeatsEveryFormat"), config.messages.repeatsEveryFormat);
                    if (msgMap.containsKey("scheduledRestartReason")) config.messages.scheduledRestartReason = valueAsString(msgMap.get("scheduledRestartReason"), config.messages.scheduledRestartReason);
                    if (msgMap.containsKey("scheduledShutdownReason")) config.messages.scheduledShutdownReason = valueAsString(msgMap.get("scheduledShutdownReason"), config.messages.scheduledShutdownReason);
                    if (msgMap.containsKey("defaultShutdownReason")) config.messages.defaultShutdownReason = valueAsString(msgMap.get("defaultShutdownReason"), config.messages.defaultShutdownReason);
                    if (msgMap.containsKey("defaultRestartReason")) config.messages.defaultRestartReason = valueAsString(msgMap.get("defaultRestartReason"), config.messages.defaultRestartReason);
                }
            }

            // Returned only after every step has finished, so callers never see a config that
            // stopped partway.
            return config;
        } catch (Exception e) {
            // Any exception, including a failed cast in parseSchedules, throws away all values
            // read so far, and the file on disk is left as it is.
            Tminus.LOGGER.error("Failed to load T-Minus config, using default", e);
            return new ModConfig();
        }
    }

    /**
     * Each item must be a Map. Otherwise the cast throws and load() falls back to a full default
     * config. Date, time and timezone are taken as text, so an unquoted timezone such as 3 reads
     * as "3".
     */
    @SuppressWarnings("unchecked")
    private static List<ScheduleEntry> parseSchedules(Object obj) {
        // Converts the parsed array of tables into entries, keeping their order and any
        // duplicates.
        List<ScheduleEntry> result = new ArrayList<>();
        // A value that is not a List, such as a single table, yields an empty schedule.
        if (obj instanceof List rawList) {
            for (Object item : rawList) {
                Map<String, Object> entryMap = (Map<String, Object>) item;
                // Missing fields take defaults: date "everyday", time "00:00", timezone "+0",
                // while the default text writes timezone as "0".
                String date = String.valueOf(entryMap.getOrDefault("date", "everyday"));
                String time = String.valueOf(entryMap.getOrDefault("time", "00:00"));
                String tz = String.valueOf(entryMap.getOrDefault("timezone", "+0"));
                int repeatHours = 0;
                // Without the key, repeatHours stays 0; with repeatHours = 6 the value becomes "6"
                // and parses to 6.
                if (entryMap.containsKey("repeatHours")) {
                    try {
                        // repeatHours may arrive as a number or a String. A non-numeric value
                        // gives 0, meaning no repeat.
                        repeatHours = Integer.parseInt(String.valueOf(entryMap.get("repeatHours")).trim());
                    } catch (NumberFormatException e) {
                        repeatHours = 0;
                    }
                }
                result.add(new ScheduleEntry(date, time, tz, repeatHours));
            }
        }
        return result;
    }

    /**
     * Reads a list of interval counts, keeping order and duplicates and dropping elements it
     * cannot read.
     */
    private static List<Integer> parseIntList(Object obj) {
        List<Integer> result = new ArrayList<>();
        if (obj instanceof List<?> rawList) {
            for (Object elem : rawList) {
                // Numbers are truncated by intValue, so 2.5 becomes 2.
                if (elem instanceof Number num) {
                    result.add(num.intValue());
                } else if (elem instanceof String str) {
                    try {
                        // Strings are trimmed and parsed; one that fails, such as "x", is dropped,
                        // and elements of any other type are skipped.
                        result.add(Integer.parseInt(str.trim()));
                    } catch (NumberFormatException ignored) {}
                }
            }
        }
        return result;
    }

    /**
     * Creates the config directory when needed and writes the default text, logging rather than
     * throwing when the write fails.
     */
    private static void writeDefaultConfig() {
        try {
            File parent = configFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // Overwrites any existing file, since writeString truncates by default.
            Files.writeString(configFile.toPath(), defaultConfigText);
        } catch (IOException e) {
            Tminus.LOGGER.error("Failed to save default T-Minus TOML config", e);
        }
    }

    /**
     * The text block drops the common leading indent, so keys start at column zero in the file,
     * and \\n writes a backslash and n, leaving the line-break escape to the parser.
     */
    private static final String defaultConfigText = """
        # T-Minus Mod Configuration

        # Enable or disable the entire mod
        enabled = true

        # Required Operator (OP) level to execute commands (1 to 4)
        opLevel = 4

        # Message broadcast mode:
        # "CHAT" - only in player chat
        # "ACTIONBAR" - only on actionbar (above hotbar)
        # "BOTH" - both in chat and actionbar
        outputMode = "BOTH"

        # Prefix before all mod messages in chat (supports Minecraft color codes like §)
        textPrefix = "§r[Server] §r"

        # Announcement intervals for shutdown/restart notifications
        [announcements]
        seconds = [10, 9, 8, 7, 6, 5, 4, 3, 2, 1]
        minutes = [30, 15, 10, 5, 1]
        hours = [10, 9, 8, 7, 6, 5, 4, 3, 2, 1]

        # Enable/disable scheduled shutdowns and restarts separately
        shutdownScheduleEnabled = false
        restartScheduleEnabled = false

        # Exit codes for server shutdown and restart
        # DO NOT TOUCH IF YOU DON'T KNOW WHAT YOU'RE DOING!!!
        # Useful for wrapper scripts or hosting panels to distinguish between stop and reboot
        # (0 means normal JVM termination, non-zero can signal restarts/reboots to wrappers)
        shutdownExitCode = 0
        restartExitCode = 1

        # Scheduled shutdowns
        # date: can be "everyday" or specific "YYYY-MM-DD"
        # time: in "HH:MM" (24-hour format)
        # timezone: UTC offset (e.g., "-5", "0", "+3")
        # repeatHours: (optional) repeat every N hours starting from the specified date & time
        [[shutdownSchedule]]
        date = "everyday"
        time = "04:00"
        timezone = "0"

        # Scheduled restarts
        [[restartSchedule]]
        date = "everyday"
        time = "16:00"
        timezone = "0"

        # System messages and phrases
        [messages]
        shutdownInitiated = "§cServer is shutting down in §6%time%§c for: §e%reason%§r"
        shutdownCancelled = "§aServer shutdown cancelled by administrator!§r"
        restartInitiated = "§eServer is restarting in §6%time%§e for: §6%reason%§r"
        restartCancelled = "§aServer restart cancelled by administrator!§r"
        countdownHours = "§cTime remaining: §6%time% hr.§c Reason: §e%reason%§r"
        countdownMinutes = "§cTime remaining: §6%time% min.§c Reason: §e%reason%§r"
        countdownSeconds = "§cTime remaining: §6%time% sec!§c Reason: §e%reason%§r"
        shutdownKickMessage = "§cServer is shutting down for maintenance.\\n§cReason: §6%reason%§r"
        restartKickMessage = "§eServer is restarting.\\n§eReason: §6%reason%§r"
        noActiveTask = "§7There is no active shutdown or restart process.§r"
        shutdownActive = "§6Active task: §cShutdown§r"
        restartActive = "§6Active task: §eRestart§r"
        waitingForTask = "§6Active task: §7None (Waiting)§r"
        timeRemaining = "§cTime remaining: §6%time% sec.§r"
        currentReason = "§cReason: §e%reason%§r"
        prefixRequired = "§cOnly operators with level §e%level%§c can use this command!§r"
        configReloaded = "§aT-Minus configuration reloaded successfully!§r"
        alreadyRunning = "§cA task is already running! Cancel it first.§r"
        shutdownInitiatedCommand = "§cInitiated shutdown in §6%time% seconds.§c Reason: §e%reason%§r"
        restartInitiatedCommand = "§eInitiated restart in §6%time% seconds.§e Reason: §6%reason%§r"
        statusHeader = "§6--=={ §eT-Minus Status§6 }==--§r"
        statusEnabled = "§6Mod Status: §aEnabled§r"
        statusDisabled = "§6Mod Status: §cDisabled§r"
        statusOpLevel = "§6Required OP Level: §e%level%§r"
        statusOutputMode = "§6Output Mode: §e%mode%§r"
        statusCountdownTrigger = "§6Announcements: Sec: §e%seconds%§6 | Min: §e%minutes%§6 | Hours: §e%hours%§r"
        statusShutdownScheduleEnabled = "§6Scheduled Shutdowns: §aEnabled§r"
        statusShutdownScheduleDisabled = "§6Scheduled Shutdowns: §cDisabled§r"
        statusRestartScheduleEnabled = "§6Scheduled Restarts: §aEnabled§r"
        statusRestartScheduleDisabled = "§6Scheduled Restarts: §cDisabled§r"
        upcomingShutdowns = "§6Upcoming Scheduled Shutdowns:§r"
        upcomingRestarts = "§6Upcoming Scheduled Restarts:§r"
        noUpcomingTasks = "§7  No upcoming scheduled tasks.§r"
        scheduledTaskFormat = "§6  - Date: §e%date%§6, Time: §e%time%§6 (§eUTC%timezone%)§6 -> triggering in §e%remaining%§r"
        modDisabledError = "§7T-Minus mod is currently §cdisabled§7 in the configuration!§r"
        errorMissingSecondsStop = "§cError: Missing required argument 'seconds'! Usage: §6/tminus stop <seconds> [reason]§r"
        errorMissingSecondsRestart = "§cError: Missing required argument 'seconds'! Usage: §6/tminus restart <seconds> [reason]§r"
        errorInvalidNumber = "§cError: Invalid number format for 'seconds'! Must be a positive integer, got: §6'%input%'§r"
        errorNegativeNumber = "§cError: 'seconds' must be a positive integer (1 or more)! Got: §6'%input%'§r"
        repeatsEveryFormat = " §6(Repeats every §e%hours%h§6)§r"
        scheduledRestartReason = "Scheduled Restart (%time% UTC%timezone%)§r"
        scheduledShutdownReason = "Scheduled Shutdown (%time% UTC%timezone%)§r"
        defaultShutdownReason = "Maintenance"
        defaultRestartReason = "Restart"
        """;
}
