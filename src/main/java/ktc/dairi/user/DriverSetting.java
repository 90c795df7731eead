package ktc.dairi.user;

/** The driver side's settings: only the send interval, in "kic_dairi_driver". */
public class DriverSetting extends Setting {
    public DriverSetting() {
        prefName = "kic_dairi_driver";
        defaultInterval = "300000";
        editDistance = false;
    }
}
